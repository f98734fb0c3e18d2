package com.beltevio.system.net

/**
 * Keys of the JSON object an HTTP task hands to its listener.
 */
class HttpPassKeys {
    companion object {
        val isSUCCESS = "success"
        val DATA = "data"
        val MESSAGE = "message"
        val isHTML = "is_html"
        val statusCode = "status_code"
        val redirectedUrl = "redirected_url"
        val csrf_token = "csrf_token"
    }
}
