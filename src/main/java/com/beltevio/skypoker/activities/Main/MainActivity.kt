/*
 * Runs the main lobby screen: it sets up a full-screen window with navigation buttons, shows the
 * player's name, avatar, balance and a warning message from the server, and offers a rewarded
 * video ad for coins. onCreate wires the static views once, and onResume refreshes the ad state,
 * warning, avatar and balance each time the screen returns. Rewarded-ad state lives in two flags
 * and the current RewardedAd. The load and show callbacks update these flags and the selected
 * state of the banner notification view. An earned reward stores its time in App.storage and asks
 * DataService to credit the balance, and the reply updates App.bag and the balance text.
 */
package com.beltevio.skypoker.activities.Main

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.beltevio.skypoker.App
import com.beltevio.skypoker.AppKeys
import com.beltevio.skypoker.R
import com.beltevio.skypoker.activities.Gialogs.ViewDialog
import com.beltevio.skypoker.activities.SharedPerforms
import com.beltevio.skypoker.libraries.GameHelper
import com.beltevio.skypoker.libraries.managers.StorageManager
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.skypoker.services.DataService
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.helpers.AppHelper
import com.beltevio.system.helpers.ResourceHelper
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpImageTask
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Kept so onTouchEvent can hide the system bars again; null until onCreate creates it.
     */
    private var sysNavHider: SystemUiVisibilityHider? = null

    /**
     * Set by loadRewardedAd and cleared by either load callback or on open, so at most one load
     * runs at a time.
     */
    private var isRewardedAdLoading: Boolean = false
    /**
     * True only between a successful load and the ad being opened; it gates the banner click and
     * sets the notification view's selected state.
     */
    private var isRewardedAdLoaded: Boolean = false
    /**
     * Replaced on each load in loadRewardedAd; the banner click calls show only after
     * isRewardedAdLoaded is true, which requires a load to have started.
     */
    private lateinit var mRewardedAd: RewardedAd

    /**
     * Called from onResume: initializes the Mobile Ads SDK, registers test devices, starts a
     * rewarded-ad load, attaches the rewarded banner click and loads the banner ad.
     */
    fun admobInit() {
        MobileAds.initialize(this) {}

        val testDeviceId = this.getString(R.string.admob_test_device_id)
        val configuration =
                RequestConfiguration.Builder()
                        .setTestDeviceIds(listOf("B3EEABB8EE11C2BE770B684D95219ECB", testDeviceId.toUpperCase()))
                        .build()
        MobileAds.setRequestConfiguration(configuration)

        loadRewardedAd()
        findViewById<RelativeLayout>(R.id.loBanners).setOnClickListener {
            if (this.isRewardedAdLoaded) {
                // Stored by onUserEarnedReward as epoch seconds in string form; empty if no reward
                // has been recorded.
                val lastRewardedAt = App.storage.loadOptions(StorageManager.ADMOB_LAST_REWARDED_TIME)
                val currentTime = System.currentTimeMillis() / 1000
                // With no stored time, the elapsed time falls back to zero. For example, stored
                // 1000 and now 1400 gives 400 seconds, which is over the limit.
                val elapsedTime = currentTime - if (lastRewardedAt.length > 0) lastRewardedAt.toLong() else currentTime
                // The ad shows only if no reward is recorded or more than 300 seconds have passed;
                // at exactly 300 seconds it stays blocked.
                if (lastRewardedAt.length < 1 || elapsedTime > 5 * 60) {
                    this.mRewardedAd.show(this, mRewardedAdCallback)
                }
            }
        }

        val adRequest = AdRequest.Builder().build()
        val mAdView = findViewById<AdView>(R.id.adBanner)
        mAdView.loadAd(adRequest)
    }

    /**
     * Show-time callbacks: opening uses up the ad, closing starts the next load, and earning a
     * reward records the time and credits the account.
     */
    var mRewardedAdCallback: RewardedAdCallback = object : RewardedAdCallback() {
        override fun onRewardedAdOpened() {
            // Both flags are cleared so loadRewardedAd, called from onRewardedAdClosed, passes its
            // guard and fetches a new ad instead of offering the used one.
            isRewardedAdLoaded = false
            isRewardedAdLoading = false
            val loBannerNotif = findViewById<LinearLayout>(R.id.loBanner_notif)
            loBannerNotif.isSelected = isRewardedAdLoaded
        }

        override fun onRewardedAdClosed() {
            loadRewardedAd()
        }

        override fun onUserEarnedReward(reward: RewardItem) {
            // Saved before crediting; this starts the cooldown checked in the banner click
            // listener.
            App.storage.saveOptions(StorageManager.ADMOB_LAST_REWARDED_TIME, (System.currentTimeMillis() / 1000).toString())
            rewarded_user_amount()
        }

    }

    /**
     * Load results for loadRewardedAd; both paths clear the loading flag so a later call can load
     * again.
     */
    val mRewardedAdLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            // Takes the ad's own loaded state rather than assuming true.
            isRewardedAdLoaded = mRewardedAd.isLoaded
            isRewardedAdLoading = false
            val loBannerNotif = findViewById<LinearLayout>(R.id.loBanner_notif)
            loBannerNotif.isSelected = isRewardedAdLoaded
        }

        // No retry is scheduled here; the next loadRewardedAd call, from admobInit on resume or
        // after an ad closes, tries again.
        override fun onRewardedAdFailedToLoad(adError: LoadAdError?) {
            isRewardedAdLoaded = false
            isRewardedAdLoading = false
        }

    }

    /**
     * Does nothing while a load is running or a loaded ad is unshown, so repeated onResume calls
     * don't replace a pending or ready ad.
     */
    fun loadRewardedAd() {
        if (!isRewardedAdLoading && !isRewardedAdLoaded) {
            val adRequest = AdRequest.Builder().build()
            this.mRewardedAd = RewardedAd(this,
                    getString(R.string.admob_main_rewarded_unit_id))
            this.mRewardedAd.loadAd(adRequest, mRewardedAdLoadCallback)
            // Set after the load starts, so the guard blocks further loads until a load callback
            // or onRewardedAdOpened clears it.
            isRewardedAdLoading = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full screen without a title bar
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_main)

        val activityLayout = findViewById<RelativeLayout>(R.id.activity_layout)
        val bgInputStream = assets.open("images/bg_main.jpg")
        // use closes the asset stream once the drawable is decoded.
        val bgDrawable = bgInputStream.use { Drawable.createFromStream(it, null) }
        activityLayout.background = bgDrawable

        val ivBanner = findViewById<ImageView>(R.id.ivBanner)
        // The banner image is fetched from a URL held in a string resource.
        HttpImageTask(ivBanner).execute(this.getString(R.string.admob_main_banner_image_url))

        findViewById<RelativeLayout>(R.id.loJustPlay).setOnClickListener(View.OnClickListener {
            SharedPerforms.callRoomsActivity(this)
        })

        findViewById<ImageView>(R.id.ivAvatarButton).setOnClickListener {
            SharedPerforms.callProfileActivity(this)
        }

        // Tapping the balance shows an updating toast and fetches the balance from the server
        // again.
        findViewById<LinearLayout>(R.id.tvUserAmount_Container).setOnClickListener {
            App.showToast(R.string.sysmsg_updating)
            reload_user_amount()
        }

        findViewById<TextView>(R.id.tvAccountButton).setOnClickListener {
            SharedPerforms.callAccountActivity(this)
        }

        findViewById<TextView>(R.id.tvSettingsButton).setOnClickListener {
            SharedPerforms.callSettingsActivity(this)
        }

        findViewById<TextView>(R.id.tvHelpButton).setOnClickListener {
            SharedPerforms.callFeedsActivity(this)
        }

        findViewById<RelativeLayout>(R.id.loLeaderBoard).setOnClickListener {
            SharedPerforms.callLeadersActivity(this)
        }

        // The deposit and withdraw buttons differ only in the request type passed to
        // call_request_dialog.
        findViewById<TextView>(R.id.tvDepositButton).setOnClickListener {
            call_request_dialog(ViewDialog.REQUEST_TYPE_DEPOSIT)
        }

        findViewById<TextView>(R.id.tvWithdrawButton).setOnClickListener {
            call_request_dialog(ViewDialog.REQUEST_TYPE_WITHDRAW)
        }

        findViewById<TextView>(R.id.tvUsername).text = App.getLoggedUser().getString("username")
        // Shown until reload_user_amount, run from onResume, sets the real balance.
        findViewById<TextView>(R.id.tvUserAmount).text = "0"

        // Hide the system UI.
        sysNavHider = SystemUiVisibilityHider(this.window)
        sysNavHider?.run()
    }

    /**
     * Each touch reapplies the hider so the system bars hide again.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (this.sysNavHider != null) {
            this.sysNavHider!!.run()
        }
        return super.onTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()

        // Restores the notification view from the flag, which keeps its value while the activity
        // lives.
        findViewById<LinearLayout>(R.id.loBanner_notif).isSelected = isRewardedAdLoaded
        admobInit()

        // set notification here..
        var gameOptions = App.bag.getData(AppKeys.k_game_option) as JSONObject
        var warningMsg = gameOptions.getString("stuff_contact_msg")
        findViewById<TextView>(R.id.tv_warning).text = warningMsg
        // Messages shorter than two characters, including empty ones, hide the warning view.
        if (warningMsg.length < 2) {
            findViewById<TextView>(R.id.tv_warning).visibility = View.GONE
        }

        // assign user avatar on top
        val avatarFileName = GameHelper.getAvatarNameOfPlayer(App.getLoggedUser())
        if (!AppHelper.isEmpty(avatarFileName)) {
            val assetIS = ResourceHelper.getExistsAsset(this.assets, "images/avatars", avatarFileName)
            if (assetIS !== null) {
                findViewById<ImageView>(R.id.ivAvatarButton).setImageDrawable(assetIS.use { Drawable.createFromStream(it, null) })
            }
        }

        // The balance is fetched again on every return to the screen.
        reload_user_amount()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Opens RequestsActivity for a deposit or a withdrawal; the caller chooses which with a
     * ViewDialog request-type constant.
     */
    fun call_request_dialog(requestType: Int) {
        val bundle = Bundle()
        // requestType reaches RequestsActivity as the ARG_NUMBER extra.
        bundle.putInt(ArgumentPassKeys.ARG_NUMBER, requestType)
        val intent = Intent(this, RequestsActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    } // end fun

    // #region user_store

    fun reload_user_amount() {

        // Only the completion callback does any work; start and progress events are ignored.
        DataService().getUserAmount(object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
            }

            override fun OnTaskProgress(progress: Int?) {
            }

            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                // A null result, or a success flag that is false or missing, leaves the shown
                // balance unchanged, because optBoolean returns false for an absent key.
                if (result == null) return
                if (result.optBoolean(HttpPassKeys.isSUCCESS) == true) {
                    // The first element of the data array is the user record; it is cached in
                    // App.bag under k_game_amount before its amount is formatted.
                    val userObj = result.getJSONArray(HttpPassKeys.DATA).getJSONObject(0)
                    App.bag.setData(AppKeys.k_game_amount, userObj)
                    val userAmount = userObj.getDouble("amount")
                    findViewById<TextView>(R.id.tvUserAmount).text = AppHelper.formatMoney(userAmount)
                }
            }
        })
    }

    /**
     * Asks the server to credit the reward; called only from onUserEarnedReward, after the reward
     * time is saved.
     */
    fun rewarded_user_amount() {

        DataService().putUserAmount(object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
            }

            override fun OnTaskProgress(progress: Int?) {
            }

            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                if (result == null) return
                if (result.optBoolean(HttpPassKeys.isSUCCESS) == true) {
                    val userObj = result.getJSONArray(HttpPassKeys.DATA).getJSONObject(0)
                    App.bag.setData(AppKeys.k_game_amount, userObj)
                    val userAmount = userObj.getDouble("amount")
                    findViewById<TextView>(R.id.tvUserAmount).text = AppHelper.formatMoney(userAmount)
                    // The long success toast appears only when the server reports success.
                    var msg = getString(R.string.admob_you_have_rewarded_coin)
                    App.showToast(msg, islong = true)
                }
            }
        })
    }

    // #endregion user_store

} // end class
