/*
 * Gathers identifying and hardware details of the device through Android system services looked up
 * from the application context held by App. Each service property repeats its getSystemService
 * lookup on every read instead of caching it. getDeviceId, getSimSerial and getPhoneNumber fall
 * back to ANDROID_ID or an empty string when telephony data is refused or absent. getDeviceModel
 * builds a display name with the private capitalize helper.
 */
package com.beltevio.skypoker.libraries.managers

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.Display
import android.view.LayoutInflater
import android.view.WindowManager
import com.beltevio.skypoker.App

class DeviceManager {
    companion object {
        val BUILD_HARDWARE_GOLDFISH = "goldfish"
    }

    /**
     * A custom getter with no backing field, so each access asks the system again; the same holds
     * for the three properties below.
     */
    val telephonyManager: TelephonyManager
        get() = App.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    val windowManager: WindowManager
        get() = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    val connectivityManager: ConnectivityManager
        get() = App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val layoutInflater: LayoutInflater
        get() = App.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    @SuppressLint("HardwareIds")
    fun getDeviceId():String{
        // Apps other than the device owner's may not read the IMEI (Android 10 on): ANDROID_ID then
        var deviceId = try { telephonyManager.imei } catch (e: SecurityException) { null };
        // A null IMEI and an empty one both count as missing, so only a non-empty value is
        // returned directly.
        if(deviceId != null && deviceId.isNotEmpty()){
            return deviceId
        }else{
            deviceId = Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID)
        }
        return deviceId
    }
    fun getDeviceModel(): String {;
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive. Manufacturer "Google" with model "Pixel 7" gives "Google
        // Pixel 7", while manufacturer "samsung" with model "samsung SM-X" gives "Samsung SM-X".
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else capitalize(manufacturer) + " " + model
    }
    fun getSimCountryIso(): String{
        // The country code is upper-cased with the default locale, so "us" comes back as "US".
        @SuppressLint("MissingPermission")
        var simCountryIso = telephonyManager.simCountryIso.toUpperCase()

        return simCountryIso;
    }
    fun getSimSerial(): String{
        @SuppressLint("MissingPermission")
        // Refused on Android 10 on, and null without a SIM: "" then
        var simSerial = try { telephonyManager.simSerialNumber } catch (e: SecurityException) { null }

        return simSerial ?: "";
    }
    @SuppressLint("MissingPermission")
    fun getPhoneNumber(): String{
                // Number of the first active subscription, or "" when there is none
                return if (Build.VERSION.SDK_INT >= 22) {
                    val subscriptionManager: SubscriptionManager =
                        App.context.getSystemService(
                            Context.TELEPHONY_SUBSCRIPTION_SERVICE
                        ) as SubscriptionManager

                    // The loop returns on its first pass, so only the first active subscription is
                    // used, and a null list is treated as empty.
                    for (subscriptionInfo in subscriptionManager.activeSubscriptionInfoList ?: emptyList()){
                        return subscriptionInfo.number
                    }
                    ""
                } else {
                    // Below API 22 the line-1 number from TelephonyManager is returned as it is.
                    telephonyManager.getLine1Number()
                }

    }

    fun getDefaultDisplay(): Display {
        return windowManager.getDefaultDisplay()
    }
    /**
     * Only the first character is upper-cased and the rest is left as it is: "samsung" becomes
     * "Samsung", "LG" stays "LG", and null or "" gives "".
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        var first = s[0]
        if (Character.isUpperCase(first)) {
            return s
        } else {
            return Character.toUpperCase(first).toString() + s.substring(1)
        }
    }
}
