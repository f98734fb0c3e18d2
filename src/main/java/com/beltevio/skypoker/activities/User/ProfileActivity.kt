/*
 * Shows a full-screen avatar picker. onCreate loads a background image and the avatar file list
 * from the app's assets, fills a grid with them and wires a back button. Tapping an avatar moves
 * the green highlight from the previously chosen view, kept in prev_iv, to the tapped one, then
 * hands the item's data to save_avatar. save_avatar posts it through DataService and, on a
 * successful reply, may copy the returned custom data into the logged-in user before showing a
 * toast. The system-bar hider runs once at the end of onCreate and again on every touch, so the
 * bars stay hidden.
 */
package com.beltevio.skypoker.activities.User

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.beltevio.skypoker.App
import com.beltevio.skypoker.R
import com.beltevio.skypoker.components.MyGridView
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.skypoker.services.DataService
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener

import org.json.JSONObject

import java.io.InputStream

class ProfileActivity : AppCompatActivity() {

    /**
     * Set once in onCreate and run again on each touch to hide the system bars.
     */
    private var sysNavHider: SystemUiVisibilityHider? = null
    private val service: DataService = DataService()
    /**
     * The avatar view that is currently highlighted green. It is null until the first tap, so the
     * first selection has no border to reset.
     */
    private var prev_iv: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_profile)

        val layout = this.findViewById<RelativeLayout>(R.id.activity_layout)

        val bgStream: InputStream = assets.open("images/bg_settings.jpg")
        // use closes the asset stream once the drawable is decoded, even if decoding throws.
        val bgDrawable: Drawable? = bgStream.use { Drawable.createFromStream(it, null) }
        layout.background = bgDrawable

        val backButton = this.findViewById<ImageView>(R.id.ivBackButton)
        backButton.setOnClickListener { onBackPressed() }


        // Populate avatars grid
        val files = assets.list("images/avatars")
        val adapter = AvatarGridAdapter(this, R.layout.grid_avatar_item, files!!)
        adapter.setOnItemClicked(object : OnFireEventListener {
            override fun onFire(sender: View?, data: Any?): Boolean {
                val imageView = sender as ImageView

                // first times we don't have previous item
                if (prev_iv != null) {
                    // remove bg of previous one
                    prev_iv!!.background =
                        ContextCompat.getDrawable(
                            imageView.context,
                            R.drawable.selector_avatar_bordered_bg
                        )
                }
                imageView.background =
                    ContextCompat.getDrawable(
                        imageView.context,
                        R.drawable.selector_avatar_bordered_bg_green
                    )
                prev_iv = imageView
                // The item data is passed in its string form. Each tap saves immediately, so
                // tapping the same avatar twice posts twice.
                save_avatar(data.toString())
                return false
            }
        })
        val avatarGridView = this.findViewById<MyGridView>(R.id.avatarGridView)
        avatarGridView.adapter = adapter


        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider!!.run()

    }


    /**
     * The success toast shows whenever the server reports success, even when affectedRows is 0 and
     * the local user is left unchanged. A null reply or a false success flag shows the retry
     * message instead.
     */
    fun save_avatar(value: String) {
        val httpTaskListener: OnHttpTaskListener = object: OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {

            }

            override fun OnTaskCompleted(
                responseJSON: JSONObject?,
                asyncTask: AsyncTaskInterface,
                isCancelled: Boolean
            ) {
                if (responseJSON != null && responseJSON.optBoolean(HttpPassKeys.isSUCCESS)) {
                    val dataObject: JSONObject = responseJSON.getJSONObject(HttpPassKeys.DATA)
                    val affectedRows: Int = dataObject.getInt("affectedRows")
                    if (affectedRows > 0) {
                        val cdata: JSONObject = dataObject.getJSONObject("cdata")
                        // Stores the returned object as a JSON string under customdata, so later
                        // readers must parse it back.
                        App.getLoggedUser().put("customdata", "$cdata")
                    }
                    App.showToast(R.string.sysmsg_save_success)
                } else {
                    App.showToast(R.string.sysmsg_save_error_try_again)
                }
            }

            override fun OnTaskProgress(progress: Int?) {
            }
        }
        service.postMyAvatar(value, httpTaskListener)
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A touch can bring the system bars back, so they are hidden again before normal handling.
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
