package com.beltevio.skypoker.activities.Tables

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 * Stateless listener; completing Mobile Ads initialization triggers no action here.
 */
internal object AdmobInitCompleteListener : OnInitializationCompleteListener {
    // This method is called when the Mobile Ads SDK initialization is complete.
    override fun onInitializationComplete(status: InitializationStatus?) {

    }
}
