// Stand-in for the PersistentCookieJar library (see ../PersistentCookieJar.kt): cookies kept as JSON text in
// SharedPreferences.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context

import okhttp3.Cookie

import org.json.JSONObject

class SharedPrefsCookiePersistor(context: Context) {
    private val preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> = preferences.all.values.mapNotNull { decode(it.toString()) }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        for (cookie in cookies) editor.putString(key(cookie), encode(cookie))
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        for (cookie in cookies) editor.remove(key(cookie))
        editor.apply()
    }

    private fun key(cookie: Cookie) = (if (cookie.secure()) "https" else "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name()

    /**
     * Stores each cookie as JSON text; the library stores a serialized, hex-encoded cookie object,
     * so entries written by either one do not decode in the other.
     */
    private fun encode(cookie: Cookie): String = JSONObject()
        .put("name", cookie.name()).put("value", cookie.value()).put("expiresAt", cookie.expiresAt())
        .put("domain", cookie.domain()).put("path", cookie.path()).put("secure", cookie.secure())
        .put("httpOnly", cookie.httpOnly()).put("hostOnly", cookie.hostOnly())
        .toString()

    private fun decode(text: String): Cookie? = try {
        val json = JSONObject(text)
        val builder = Cookie.Builder().name(json.getString("name")).value(json.getString("value"))
            .expiresAt(json.getLong("expiresAt")).path(json.getString("path"))
        if (json.getBoolean("hostOnly")) builder.hostOnlyDomain(json.getString("domain")) else builder.domain(json.getString("domain"))
        if (json.getBoolean("secure")) builder.secure()
        if (json.getBoolean("httpOnly")) builder.httpOnly()
        builder.build()
    } catch (e: Exception) {
        null
    }
}
