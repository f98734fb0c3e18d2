package com.beltevio.system.constants

object ConstVariables {
    val STR_EMPTY = ""
    val SSLContext_TLS = "TLS"
    // the attribute under which HttpClient looks up the cookie store of a context
    val COOKIE_STORE = "http.cookie-store"
    val COOKIES_HEADER = "Set-Cookie"
    val CLIENT_ID_HEADER = "X-Client-Id"
    val X_CSRF_Token_HEADER = "X-CSRF-Token"
    val CONTENT_TYPE = "Content-Type"
    val JSON_CONTENT_TYPE = "application/json"
}
