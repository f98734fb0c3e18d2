// Stand-in for Google Mobile Ads (see MobileAds.kt).
package com.google.android.gms.ads

class LoadAdError
