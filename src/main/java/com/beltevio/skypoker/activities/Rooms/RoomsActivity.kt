/*
 * Shows the rooms from DataService as a full-screen grid and opens NineTableActivity for the
 * tapped room. onCreate builds the view, the asset background, the RoomGridAdapter and its click
 * handler, then runs the SystemUiVisibilityHider; the grid stays empty until onResume's reload
 * fills it. A reload replaces the adapter's items only when the reply is non-null and flagged
 * successful. Any touch reaching the activity runs the hider again.
 */
package com.beltevio.skypoker.activities.Rooms

import android.content.Intent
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
import com.beltevio.skypoker.activities.Tables.NineTableActivity
import com.beltevio.skypoker.components.MyGridView
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.skypoker.services.DataService
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener

import org.json.JSONObject

/**
 * Lists the rooms from the server; a tap on a room opens its table.
 */
class RoomsActivity : AppCompatActivity() {
    private var sysNavHider: SystemUiVisibilityHider? = null
    private var gvAdapter: RoomGridAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Has to run before setContentView, because the window refuses feature requests once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_rooms)

        val appLayout = findViewById<RelativeLayout>(R.id.activity_layout)
        // use closes the asset stream after decoding; a missing asset makes open throw and
        // onCreate fails.
        appLayout.background = assets.open("images/bg_main.jpg").use { Drawable.createFromStream(it, null) }

        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            onBackPressed()
        }

        gvAdapter = RoomGridAdapter(this, R.layout.item_room_grid)
        // The !! holds because the adapter was assigned just above.
        gvAdapter!!.setOnItemClicked(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                val intent = Intent(this@RoomsActivity, NineTableActivity::class.java)
                // Whatever item the adapter passes goes as its toString() text; a null item would
                // become the text "null".
                intent.putExtra(ArgumentPassKeys.ARG_JSON_OBJECT, any.toString())
                startActivity(intent)
                return false
            }
        })
        findViewById<MyGridView>(R.id.roomGridView).adapter = gvAdapter

        // Kept in a field so onTouchEvent can run it again later.
        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider!!.run()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // Refetched on every resume, so the fill-up counts are current when coming back from a table.
        reload_room_list()
    }

    /**
     * On a failed, null or unsuccessful reply, the grid keeps its previous rows; getJSONArray
     * throws if the data key is missing.
     */
    fun reload_room_list() {
        DataService().getRoomList(object : OnHttpTaskListener {
            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                    // Cleared before adding, so repeated resumes do not stack duplicate rows.
                    gvAdapter?.clearItems()
                    gvAdapter?.addItems(result.getJSONArray(HttpPassKeys.DATA))
                }
            }

            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {}
            override fun OnTaskProgress(progress: Int?) {}
        })
    }
}
