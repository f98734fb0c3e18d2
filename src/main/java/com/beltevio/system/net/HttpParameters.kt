package com.beltevio.system.net

import org.apache.hc.core5.http.NameValuePair
import org.apache.hc.core5.http.message.BasicNameValuePair

/**
 * Request parameters in the order they are added; each value is sent as its text.
 */
class HttpParameters : ArrayList<NameValuePair>() {
    fun add(name: String, value: Any) {
        add(BasicNameValuePair(name, value.toString()))
    }
}
