/*
 * Shows a full-screen list of feed entries fetched through DataService, using a FeedListAdapter
 * attached in onCreate. onResume fetches the list each time the screen comes to the front, and a
 * successful reply replaces every row via refreshList. The system UI hider runs once on creation
 * and again on each touch the activity handles.
 */
package com.beltevio.skypoker.activities.Help

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.beltevio.skypoker.R
import com.beltevio.skypoker.components.MyListView
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.skypoker.services.DataService
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener
import org.json.JSONArray
import org.json.JSONObject

class FeedsActivity : AppCompatActivity() {
    private var sysNavHider: SystemUiVisibilityHider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // requestWindowFeature must come before setContentView, because the platform throws once
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_feeds)

        val appLayout = findViewById<View>(R.id.activity_layout) as RelativeLayout
        // use closes the asset stream once the drawable is decoded.
        appLayout.background = assets.open("images/bg_settings.jpg").use { Drawable.createFromStream(it, null) }

        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            onBackPressed()
        }

        lvAdapter = FeedListAdapter(this@FeedsActivity, R.layout.item_feed_list_row)
        lvAdapter!!.setOnInfoClicked(object : OnFireEventListener {
            override fun onFire(v: View?, args: Any?): Boolean {
                return false
            }
        })
        lvAdapter!!.setOnItemClicked(object : OnFireEventListener {
            override fun onFire(v: View?, args: Any?): Boolean {
                val extra = Bundle()
                extra.putString(ArgumentPassKeys.ARG_JSON_OBJECT, args.toString())

                return false
            }
        })

        val lvFeeds = findViewById<View>(R.id.feedListView) as MyListView
        lvFeeds.adapter = lvAdapter

        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider!!.run()
    }

    /**
     * Runs the hider again on every touch that reaches the activity, then keeps the default
     * handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // This also runs on first show, since onResume follows onCreate, so onCreate needs no
        // separate load.
        reload_feed_list()
    }

    private var lvAdapter: FeedListAdapter? = null
    /**
     * Clearing first makes a reply replace the rows instead of appending to them; addItems then
     * notifies the list once for both steps.
     */
    fun refreshList(list: JSONArray) {
        lvAdapter?.clearItems()
        lvAdapter?.addItems(list)
    }

    fun reload_feed_list() {
        val service = DataService()
        service.getFeedList(object : OnHttpTaskListener {
            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                // A null result or a false success flag leaves the current rows as they are.
                // getJSONArray throws if a successful reply has no data array.
                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)){
                    val feeds = result.getJSONArray(HttpPassKeys.DATA)
                    refreshList(feeds)
                }
            }

            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {}
            override fun OnTaskProgress(progress: Int?) {}
        })
    }
}
