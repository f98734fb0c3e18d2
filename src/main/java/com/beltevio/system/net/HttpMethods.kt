/*
 * The four HTTP verbs an HttpAsyncTask is created with.
 */
package com.beltevio.system.net

enum class HttpMethods {
    GET, POST, PUT, DELETE
}
