package com.beltevio.system.libraries

class SimpleValidators {
    companion object {
        /**
         * Validate an email address.
         * @param email
         */
        fun isEmailValid(email: String): Boolean {
            return email.contains("@") && email.contains(".")
        }

        /**
         * Validate a password.
         * @param password
         */
        fun isPasswordValid(password: String): Boolean {
            // Exactly six characters passes, and whitespace counts toward the length.
            return password.length >= 6
        }
    }
}
