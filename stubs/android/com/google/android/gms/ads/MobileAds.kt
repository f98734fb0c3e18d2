// Stand-in for Google Mobile Ads (AdMob, pre-v20 API), which no registry serves: only the members the app
// calls. No network, no real ads: an ad "loads" on the next main-loop turn and "shows" as a plain dialog.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }

    /** Test devices matter only to real ads; the stand-in serves none, so there is nothing to keep. */
    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
    }
}
