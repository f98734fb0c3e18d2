// Stand-in for Google Mobile Ads (see MobileAds.kt).
package com.google.android.gms.ads

class RequestConfiguration private constructor() {
    class Builder {
        fun setTestDeviceIds(ids: List<String>): Builder = this

        fun build() = RequestConfiguration()
    }
}
