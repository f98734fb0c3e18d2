/*
 * Builds and rewrites URLs from the scheme, host and path items in AppConfig.current, merges query
 * parameters into URLs, and converts cookies between raw header text, Apache BasicClientCookie
 * objects and quoted strings. The URL methods read the config items again on every call, so a
 * changed config applies to the next URL built. The cookie methods work apart from the URL methods
 * and from each other, and the object keeps no state besides the constant.
 */
package com.beltevio.system.helpers

import android.net.Uri
import android.os.Build
import android.util.Log
import com.beltevio.system.core.AppConfig
import com.beltevio.system.net.HttpParameters
import java.io.UnsupportedEncodingException
import java.net.HttpCookie
import java.net.URLEncoder
import java.util.Date
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie
import org.apache.hc.client5.http.utils.DateUtils
import org.apache.hc.core5.net.URLEncodedUtils

object UrlHelper {
    val LOCALHOST = "localhost"

    /**
     * Only trailing empty strings are dropped, so a leading slash still gives an empty first
     * element: "/a/b/" yields ["", "a", "b"].
     */
    fun getSegments(path: String): Array<String> =
        path.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()

    fun botUrl(path: String, port: Int = 0): String {
        val host = AppConfig.current.getApiItem("host")
        // The port only replaces a literal ":8080" in the host. With host "api:8080" and port 9000
        // the result is "<schema>://api:9000/<path>"; a host without ":8080" is left unchanged.
        return "${AppConfig.current.getApiItem("schema")}://${if (port > 0) host.replace(":8080", ":${port}") else host}/${path}"
    }

    fun contentUrl(path: String): String {
        var builder = Uri.Builder()
        if (path.startsWith("http")) {
            val localhostIndex = path.toLowerCase().indexOf(LOCALHOST)
            if (localhostIndex in 1..9) {
                builder = builder.scheme(AppConfig.current.getApiItem("schema"))
                    .encodedAuthority(AppConfig.current.getApiItem("host"))
                builder.appendEncodedPath(path.substring(localhostIndex + LOCALHOST.length + 1))
            } else builder = builder.encodedPath(path)
        } else {
            // path() encodes rootPath, while appendEncodedPath keeps the relative path exactly as
            // given.
            builder = builder.scheme(AppConfig.current.getApiItem("schema"))
                .encodedAuthority(AppConfig.current.getApiItem("host"))
                .path(AppConfig.current.getApiItem("rootPath"))
                .appendEncodedPath(path)
        }
        return builder.build().toString()
    }

    /**
     * Returns a full URL when action is non-blank. Otherwise it returns only the encoded query
     * string of params, or null when there are none.
     */
    fun buildUrl(action: String?, params: HttpParameters? = null): String? {
        if (action != null && action.trim { it <= ' ' }.isNotEmpty()) {
            var uriBuilder = Uri.Builder()
            if (action.startsWith("http")) uriBuilder = uriBuilder.encodedPath(action)
            else {
                // This uses the "path" item as the base, whereas contentUrl uses "rootPath".
                uriBuilder = uriBuilder.scheme(AppConfig.current.getApiItem("schema"))
                    .encodedAuthority(AppConfig.current.getApiItem("host"))
                    .path(AppConfig.current.getApiItem("path"))
                    .appendEncodedPath(action)
            }

            params?.let {
                if (params.isNotEmpty()) params.forEach {
                    // appendQueryParameter encodes each name and value. Parameters appear in the
                    // order params iterates.
                    uriBuilder.appendQueryParameter(it.name, it.value)
                }
            }
            return uriBuilder.build().toString()
        }
        return if (params == null || params.isEmpty()) null else URLEncodedUtils.format(params, Charsets.UTF_8)
    }

    /**
     * Any query already in uriFull is placed before the new parameters: "x?a=1" with b=2 gives
     * "x?a=1&b=2".
     */
    fun combineUrl(uriFull: String, params: HttpParameters?): String {
        var uri = uriFull
        var queryString = if (params == null || params.isEmpty()) "" else URLEncodedUtils.format(params, Charsets.UTF_8)
        if (uri.endsWith("?")) uri = uri.substring(0, uri.length - 1)
        else {
            val queryStart = uri.indexOf("?")
            if (queryStart > -1) {
                val path = uri.substring(0, queryStart)
                val query = uri.substring(queryStart + 1)
                if (query.isNotEmpty()) queryString = query + "&" + queryString
                uri = path
            }
        }
        // The "?" is added only when there is query text, so a URL without params and without a
        // query comes back unchanged.
        if (queryString.trim { it <= ' ' }.isNotEmpty()) queryString = "?$queryString"
        return "$uri$queryString"
    }

    /**
     * Form encoding turns a space into "+". Null is returned only if UTF-8 is unsupported.
     */
    fun encodeUrl(str: String): String? =
        try {
            URLEncoder.encode(str, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Log.e("*UrlHelper", "Алдаа encodeUrl(str: String): String?: ", e)
            null
        }

    fun parseRawCookie(rawCookie: String): BasicClientCookie {
        //Лексер
        val parts = rawCookie.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
        // A value that contains "=" splits into more than two parts, and "a=" shrinks to one part
        // once the trailing empty string is dropped, so both throw below.
        val nameValue = parts[0].split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
        if (nameValue.size != 2) throw Exception("Invalid cookie: missing name and value.")
        val cookie = BasicClientCookie(nameValue[0].trim { it <= ' ' }, nameValue[1].trim { it <= ' ' })
        for (i in 1 until parts.size) {
            val attribute = parts[i].trim { it <= ' ' }
            val attributeParts = attribute.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
            val name = attributeParts[0].trim { it <= ' ' }
            // "secure" and "httponly" are the only attributes accepted without a value. Any other
            // bare flag throws.
            if (name.equals("secure", ignoreCase = true)) cookie.setSecure(true)
            else if (name.equals("httponly", ignoreCase = true)) cookie.setHttpOnly(true)
            else if (attributeParts.size != 2) throw Exception("Invalid cookie: attribute not a flag or missing value.")
            else {
                val value = attributeParts[1].trim { it <= ' ' }
                if (name.equals("expires", ignoreCase = true) || name.equals(
                        "expiry",
                        ignoreCase = true)) {
                    // An HTTP date, as in "Wed, 21 Oct 2026 07:28:00 GMT"
                    cookie.setExpiryDate(DateUtils.parseStandardDate(value))
                } else if (name.equals("max-age", ignoreCase = true))
                    // Max-Age is in seconds from now: "Max-Age=3600" gives now plus 3,600,000 ms.
                    // A non-numeric value throws NumberFormatException.
                    cookie.expiryDate = Date(System.currentTimeMillis() + value.toLong() * 1000)
                else if (name.equals("domain", ignoreCase = true)) cookie.domain = value
                else if (name.equals("path", ignoreCase = true)) cookie.path = value
                else if (name.equals("comment", ignoreCase = true)) cookie.setAttribute(name, value)
                else if (name.equals("version", ignoreCase = true)) value.toString()
                else throw Exception("Invalid cookie: invalid attribute name.")
            }
        }
        return cookie
    }

    /**
     * Produces text like name="v"; path="/"; domain="d"; port="80". Each null attribute is left
     * out.
     */
    fun cookieStringBuilder(httpCookie: HttpCookie): StringBuilder {
        val sb = StringBuilder()
        sb.append(httpCookie.name)
        sb.append("=")
        sb.append("\""); sb.append(httpCookie.value); sb.append("\"");
        appendHttpCookieAttribute(sb, "path", httpCookie.path)
        appendHttpCookieAttribute(sb, "domain", httpCookie.domain)
        appendHttpCookieAttribute(sb, "port", httpCookie.portlist)
        return sb
    }

    fun appendHttpCookieAttribute(builder: StringBuilder?, name: String, value: String?) {
        // Nothing is appended when either the builder or the value is null.
        if (value != null && builder != null) {
            builder.append("; "); builder.append(name); builder.append("=\"");
            builder.append(value); builder.append("\"")
        }
    }

    /**
     * Android 2.2-оос өмнөх хувилбаруудад HTTP keep-alive-г унтраана.
     **/
    fun disableConnectionReuseIfNecessary(): Boolean {
        // Only API levels below FROYO are affected. The property is JVM-wide, and the return value
        // tells whether it was set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false")
            return true
        }
        return false
    }

}
