/*
 * Contract for an HTTP task that exposes a listener hook, a cancellation flag, the method, the URL
 * and its error state.
 */
package com.beltevio.system.net

interface AsyncTaskInterface {
    fun setOnHttpTaskListener(listener: OnHttpTaskListener)
    fun hasError(): Boolean
    var cancelled: Boolean
    var httpMethod: HttpMethods
    var registerName: String
    var currentUrl: String
    val error: Exception?
}
