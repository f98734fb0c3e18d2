/*
 * Shows a fullscreen leaderboard screen with a decoded background, a back button and a list backed
 * by LeaderListAdapter. On every resume it may show an interstitial ad and always requests the
 * leader list from DataService; a successful response replaces the adapter's rows through
 * refreshList. Ads are throttled by a timestamp in seconds kept in App.storage, allowing at most
 * one request per 600-second window. System bars are hidden on creation and hidden again on each
 * touch the activity receives.
 */
package com.beltevio.skypoker.activities.Leaders

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.beltevio.skypoker.App
import com.beltevio.skypoker.R
import com.beltevio.skypoker.components.MyListView
import com.beltevio.skypoker.libraries.managers.StorageManager
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.skypoker.services.DataService
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener

import org.json.JSONArray
import org.json.JSONObject

class LeadersActivity : AppCompatActivity() {

    private var lvAdapter: LeaderListAdapter? = null
    private var sysNavHider: SystemUiVisibilityHider? = null


    /**
     * Assigned only inside admobInit after the throttle check passes; being lateinit, reading it
     * before that throws.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Example: a timestamp saved 300 seconds ago gives a difference of 300, which is at most 600,
     * so the method returns without touching ads; at 601 seconds it proceeds.
     */
    fun admobInit() {
        val last_admob_time = App.storage.loadOptions(StorageManager.ADMOB_LAST_INTERSTITIAL_TIME)
        val time_diff =
            System.currentTimeMillis() / 1000 - if (last_admob_time.isNotEmpty()) last_admob_time.toLong() else System.currentTimeMillis() / 1000

        if (last_admob_time.isNotEmpty() && time_diff <= 600)
            return;
        // The new time is saved before any request, so the 600-second window counts from the
        // attempt whether or not an ad ever loads.
        App.storage.saveOptions(StorageManager.ADMOB_LAST_INTERSTITIAL_TIME, (System.currentTimeMillis() / 1000).toString())

        MobileAds.initialize(this) {}

        val TEST_DEVICE_ID = getString(R.string.admob_test_device_id).uppercase()
        var configuration: RequestConfiguration =
            RequestConfiguration.Builder().setTestDeviceIds(listOf("YOUR_TEST_DEVICE_ID", TEST_DEVICE_ID)).build()

        MobileAds.setRequestConfiguration(configuration)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.admob_main_interstitial_unit_id)
        // The ad is shown the moment it finishes loading, with no separate trigger.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                }
            }
        }
        loadInterstitialAd()
    }

    /**
     * Skips a new request while one is in flight or a loaded ad is still unshown; must run only
     * after admobInit has assigned the ad.
     */
    fun loadInterstitialAd() {
        if (!mInterstitialAd.isLoading && !mInterstitialAd.isLoaded) {
            val adRequest = AdRequest.Builder().build()
            mInterstitialAd.loadAd(adRequest)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // requestWindowFeature has to come before setContentView for the title removal to apply.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_leader_list)

        val activity_layout = findViewById<RelativeLayout>(R.id.activity_layout)
        // use closes the asset stream after decoding; open throws IOException if the image is
        // absent.
        activity_layout.background = assets.open("images/bg_settings.jpg").use { Drawable.createFromStream(it, null) }

        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            onBackPressed()
        }

        lvAdapter = LeaderListAdapter(this, R.layout.item_leader_list_row)
        // Inside run, this is the adapter, so the setters and the listview.adapter assignment all
        // target it.
        lvAdapter?.run {
            setOnInfoClicked(object : OnFireEventListener {
                override fun onFire(v: View?, any: Any?): Boolean {
                    return false
                }
            })
            setOnItemClicked(object : OnFireEventListener {
                // Receives the clicked row's JSONObject, which is turned into its string form for
                // the bundle; returning false reports the event as not consumed.
                override fun onFire(v: View?, any: Any?): Boolean {
                    val bundle = Bundle().apply {
                        putString(ArgumentPassKeys.ARG_JSON_OBJECT, any.toString())
                    }
                    return false
                }
            })
            val listview = findViewById<MyListView>(R.id.leaderListView)
            listview.adapter = this
        }

        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider?.run()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Each touch reaching the activity reapplies the hidden system UI state.
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen refetches the list and may show
        // another ad once the throttle window has passed.
        admobInit()
        reload_leader_list()
    }

    fun refreshList(list: JSONArray) {
        // Clearing first makes the new array replace the old rows; addItems then issues the single
        // change notification.
        lvAdapter?.clearItems()
        lvAdapter?.addItems(list)
    }

    fun reload_leader_list() {
        val dataService = DataService()

        dataService.getLeaderList(object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
            }

            override fun OnTaskProgress(progress: Int?) {
            }

            // Only a non-null result whose success flag is true changes the list; getJSONArray
            // throws if the data key is absent.
            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                result?.run {
                    if (optBoolean(HttpPassKeys.isSUCCESS)) {
                        refreshList(result.getJSONArray(HttpPassKeys.DATA))
                    }
                }
            }
        })
    }
}
