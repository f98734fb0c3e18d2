/*
 * Integer page keys starting at one; SIGN_IN_UP is not in the activity's maps.
 */
package com.beltevio.skypoker.activities.Login

object LoginPerformKeys {

    val SIGN_IN = 0x01
    val SIGN_UP = 0x02
    val RESET_PASSWORD = 0x03
    val SIGN_IN_UP = 0x04
}
