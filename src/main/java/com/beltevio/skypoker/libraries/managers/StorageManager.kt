/*
 * Wraps one private SharedPreferences file, whose name comes from AppConfig, with typed reads that
 * use fixed defaults and with blocking writes. init must run first, because every other method
 * dereferences preference with !! and throws NullPointerException before it. Options are stored as
 * strings under an "opt:" prefix. Login fields use keys fetched from AppConfig on each call.
 */
package com.beltevio.skypoker.libraries.managers

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.beltevio.system.constants.ConstVariables
import com.beltevio.system.core.AppConfig
import org.json.JSONArray
import org.json.JSONException

class StorageManager {
    companion object{
        val IS_GAME_REQUEST_SENT = "is_game_request_sent"
        val NO_GAME_REQUEST_SENT = 0
        val ADMOB_LAST_INTERSTITIAL_TIME = "admob_interstitialad_view_lasttime"
        val ADMOB_LAST_REWARDED_TIME = "admob_rewardedad_view_lasttime"
    }
    /**
     * Stays null until init runs.
     */
    private var preference: SharedPreferences? = null

    fun init(app: Application) {
        preference = app.getSharedPreferences(AppConfig.current.getStorageItem("fileName"), Context.MODE_PRIVATE)
    }

    @Throws(JSONException::class)
    fun getJSONArray(name: String): JSONArray? {
        val s = getString(name)
        // A stored value equal to ConstVariables.STR_EMPTY gives null. Any other text is parsed,
        // and a JSONException is thrown if it is not a JSON array.
        return if (s == ConstVariables.STR_EMPTY) null else JSONArray(s)
    }

    fun getString(name: String): String {
        // A missing key gives "", and the elvis operator also turns a null result into "".
        return preference!!.getString(name, "") ?: ""
    }

    /**
     * Missing keys read as 0f, 0 or false here and in the getters below, so a stored zero cannot
     * be told apart from an absent key.
     */
    fun getFloat(name: String): Float {
        return preference!!.getFloat(name, 0f)
    }

    fun getLong(name: String): Long {
        return preference!!.getLong(name, 0)
    }

    fun getInt(name: String): Int {
        return preference!!.getInt(name, 0)
    }

    fun getBoolean(name: String): Boolean {
        return preference!!.getBoolean(name, false)
    }

    fun remove(keyRemember: String) {
        // commit writes synchronously, so the key is gone from disk when this returns.
        editor().remove(keyRemember).commit()
    }

    fun editor(): SharedPreferences.Editor {
        return preference!!.edit()
    }

    fun saveLoginForm(username: String, password: String) {
        val usernameKey = AppConfig.current.getStorageItem("rememberUsername")
        val passwordKey = AppConfig.current.getStorageItem("rememberPassword")
        // Both values go into one editor and one commit, so they are written together.
        editor().putString(usernameKey, username).putString(passwordKey, password).commit()
    }

    fun saveLoginPasswordForm(password: String) {
        val passwordKey = AppConfig.current.getStorageItem("rememberPassword")
        editor().putString(passwordKey, password).commit()
    }

    fun loadLoginUsername(): String {
        val key = AppConfig.current.getStorageItem("rememberUsername")
        return getString(key)
    }

    fun loadLoginPassword(): String {
        val key = AppConfig.current.getStorageItem("rememberPassword")
        return getString(key)
    }

    fun saveOptions(name: String, value: String) {
        // saveOptions("x", "1") stores the value under "opt:x", and loadOptions("x") reads it back
        // from that same key.
        editor().putString("opt:$name", value).commit()
    }

    fun loadOptions(name: String): String {
        return getString("opt:$name")
    }
}
