// Stand-in for Google Mobile Ads (see MobileAds.kt): a banner area that shows a flat colour once loaded.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.DKGRAY)
    }
}
