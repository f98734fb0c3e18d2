/*
 * Hosts a three-page login flow in a ViewPager2 and, once it is set up, opens a store listing and
 * ends its own process. The companion maps tie each page key to a title and layout and to a
 * performer object. onCreate hands both maps to PlaceholderFragment, whose fragments the adapter
 * creates by key. Performers call back through getViewPager, getProgressBar, getVisibilityToggler,
 * callSysNavHider and setCurrentPage, so these need the content view that onCreate sets. A page's
 * position is its key minus one.
 */
package com.beltevio.skypoker.activities.Login

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Process.killProcess
import android.os.Process.myPid
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.beltevio.skypoker.R
import com.beltevio.skypoker.activities.ActivityRequestCodes
import com.beltevio.skypoker.activities.Login.LoginPerformKeys.RESET_PASSWORD
import com.beltevio.skypoker.activities.Login.LoginPerformKeys.SIGN_IN
import com.beltevio.skypoker.activities.Login.LoginPerformKeys.SIGN_UP
import com.beltevio.skypoker.components.MyViewPagerCircleIndicator
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.skypoker.libraries.views.VisibilityToggler
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.core.PerformInterface
import com.beltevio.system.core.PlaceholderFragment
import com.beltevio.system.data.MapEntity
import com.beltevio.system.helpers.ResourceHelper
import com.beltevio.system.net.HttpPassKeys

import org.json.JSONObject

class LoginActivity : FragmentActivity() {

    companion object {
        /**
         * Insertion order fixes page order, so SIGN_IN, SIGN_UP and RESET_PASSWORD become
         * positions 0, 1 and 2, and the map size is the page count. The titles are read once, when
         * the companion is first initialized.
         */
        private val __fragments_layouts = linkedMapOf(
            SIGN_IN to MapEntity(ResourceHelper.getString(R.string.txt_login), R.layout.login_signin_fragment)
            , SIGN_UP to MapEntity(ResourceHelper.getString(R.string.txt_create_account), R.layout.login_signup_fragment)
            , RESET_PASSWORD to MapEntity(ResourceHelper.getString(R.string.txt_reset_password), R.layout.login_reset_fragment)
        )

        /**
         * Because these live in the companion, one performer per key is shared by every
         * LoginActivity instance.
         */
        private val __fragments_performs = linkedMapOf<Int, PerformInterface>(
            SIGN_IN to LoginSignInPerform()
            , SIGN_UP to LoginSignUpPerform()
            , RESET_PASSWORD to LoginResetPerform()
        )
    }

    inner class FragmentsPagerAdapter :
        FragmentStateAdapter(this@LoginActivity) {
        override fun getItemCount(): Int {
            return __fragments_layouts.size
        }

        /**
         * Turns a zero-based position into a page key, so position 2 becomes RESET_PASSWORD (3).
         * Any other position is passed through unchanged as a key.
         */
        override fun createFragment(position: Int): Fragment {
            val pos = when (position) {
                0 -> SIGN_IN
                1 -> SIGN_UP
                2 -> RESET_PASSWORD
                else -> position
            }
            return PlaceholderFragment.newInstance(pos)
        }
    }

    private var mVisibilityToggler: VisibilityToggler? = null

    private var sysNavHider: SystemUiVisibilityHider? = null

    fun callSysNavHider(){
        sysNavHider?.run()
    }

    /**
     * Created on first request and then reused, so all performers share one toggler per activity.
     */
    fun getVisibilityToggler(): VisibilityToggler {
        if (mVisibilityToggler == null)
            mVisibilityToggler = VisibilityToggler(this, resources)
        return mVisibilityToggler!!
    }

    fun getViewPager(): ViewPager2 {
        return findViewById(R.id.page_container)
    }

    fun getProgressBar(): ProgressBar {
        return findViewById(R.id.auth_progress)
    }

    /**
     * Keys start at one, so SIGN_IN (1) selects page 0. A non-null result must be a JSONObject or
     * the cast throws. When it reports success with command GO_LOGIN, it is forwarded to the
     * shared sign-in performer.
     */
    fun setCurrentPage(performNumber: Int, result: Any? = null) {
        findViewById<ViewPager2>(R.id.page_container).currentItem = performNumber - 1
        if (result != null) {
            val args: JSONObject = (result as JSONObject)
            if (args.optBoolean(HttpPassKeys.isSUCCESS) && args.optInt(ArgumentPassKeys.ARG_COMMAND) == ActivityRequestCodes.GO_LOGIN) {
                val performer: PerformInterface? = __fragments_performs[SIGN_IN]
                if (performer is LoginSignInPerform)
                    performer.doSomething(ActivityRequestCodes.GO_LOGIN, args)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        val activityLayout = findViewById<FrameLayout>(R.id.activity_layout)
        activityLayout.background = assets.open("images/bg_main.jpg").use { Drawable.createFromStream(it, null) }
        // Set before the adapter exists, so fragments from createFragment can look up their layout
        // and performer by key.
        PlaceholderFragment.LayoutsMap = __fragments_layouts
        PlaceholderFragment.PerformsMap = __fragments_performs

        val viewPager = findViewById<ViewPager2>(R.id.page_container)
        // With the limit equal to the page count, every page stays created while the user swipes.
        viewPager.offscreenPageLimit = __fragments_layouts.size
        viewPager.adapter = FragmentsPagerAdapter()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                findViewById<MyViewPagerCircleIndicator>(R.id.page_indicator)
                    .setCurrentItem(position)
            }
        })

        val pageIndicator = findViewById<MyViewPagerCircleIndicator>(R.id.page_indicator)
        pageIndicator.setViewPager(viewPager)

        // Hides the system UI now. onTouchEvent and callSysNavHider run it again on later touches.
        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider?.run()

        // The store listing is opened first, and then the current process is ended right after
        // startActivity returns.
        goToPlayStore()
        killProcess(myPid())
    }

    fun goToPlayStore(){
        try {
            // This tries the store app's URL handler first. If the store app has no launch intent,
            // it falls back to a market: view intent. If nothing handles either, the web page
            // below opens.
            val intent = packageManager.getLaunchIntentForPackage("com.android.vending")?.apply {
                component = ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity")
                data = Uri.parse("market://details?id=" + "com.beltevio.freepoker")
                addCategory(Intent.CATEGORY_HOME)
            } ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.beltevio.freepoker"))
            // This assignment replaces any flags the launch intent already carried with
            // FLAG_ACTIVITY_CLEAR_TOP alone.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.beltevio.freepoker")))
        }
    }

    /**
     * Touches that no child view consumes hide the system UI again before normal handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }
}
