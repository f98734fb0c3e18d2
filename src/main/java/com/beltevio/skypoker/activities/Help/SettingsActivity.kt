/*
 * Lets the logged-in user toggle sound, which is stored at once, and change email and password,
 * which save_settings posts together. A reply with the success flag shows a toast. When rows were
 * affected, it also copies each locally valid new value into the logged user and the stored login
 * password. Any other reply, including a null one, goes to settings_error, which puts a message on
 * the email field and focuses it. The sound checkbox and the email field are filled from storage
 * and from the logged user during onCreate.
 */
package com.beltevio.skypoker.activities.Help

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.beltevio.skypoker.App
import com.beltevio.skypoker.R
import com.beltevio.skypoker.libraries.GameHelper
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.skypoker.services.DataService
import com.beltevio.system.helpers.AppHelper
import com.beltevio.system.libraries.SimpleValidators
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {
    private var sysNavHider: SystemUiVisibilityHider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_settings)

        val appLayout = findViewById<View>(R.id.activity_layout) as RelativeLayout
        appLayout.background = assets.open("images/bg_settings.jpg").use { Drawable.createFromStream(it, null) }

        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            onBackPressed()
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            save_settings()
        }

        // The stored value is the string form of VOLUME_ON or VOLUME_OFF, which the check below
        // parses back as a float.
        findViewById<CheckBox>(R.id.chk_toggle_sound).setOnCheckedChangeListener { _, checked ->
            App.storage.saveOptions(GameHelper.SOUND_VOLUME, if (checked) GameHelper.VOLUME_ON.toString() else GameHelper.VOLUME_OFF.toString())
        }

        val soundVal = App.storage.loadOptions(GameHelper.SOUND_VOLUME)
        // An empty stored value counts as sound on, and a non-numeric one makes toFloat throw. The
        // listener above is already attached, so this assignment fires it whenever it changes the
        // checked state, and that writes the value back to storage.
        findViewById<CheckBox>(R.id.chk_toggle_sound).isChecked =
                soundVal.isEmpty() || soundVal.toFloat() == GameHelper.VOLUME_ON

        // optString gives an empty string when the user has no "email" key.
        findViewById<EditText>(R.id.et_new_email).setText(AppHelper.toStr(App.getLoggedUser().optString("email")))

        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider!!.run()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    fun save_settings() {
        // Both fields are read at tap time and sent as they are; they are checked locally only
        // after the server reports success.
        val newEmail = findViewById<EditText>(R.id.et_new_email).text.toString()
        val newPassword = findViewById<EditText>(R.id.et_new_password).text.toString()
        val httpTaskListener = object : OnHttpTaskListener {
            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                    val queryResult = result.getJSONObject(HttpPassKeys.DATA)
                    // The save counts only when the server reports at least one affected row. With
                    // zero rows no local value changes, though the toast below still shows.
                    val isSuccess = queryResult.getInt("affectedRows") > 0
                    if (isSuccess) {
                        // Only a value that passes the local check replaces the cached email, so
                        // an invalid or empty field leaves the old one in place.
                        if (AppHelper.isEmail(newEmail)) {
                            App.getLoggedUser().put("email", newEmail)
                            this@SettingsActivity.findViewById<EditText>(R.id.et_new_email).error = null
                        }

                        if (SimpleValidators.isPasswordValid(newPassword)) {
                            // The password sent, even if the field was edited while the request ran.
                            App.storage.saveLoginPasswordForm(newPassword)
                            this@SettingsActivity.findViewById<EditText>(R.id.et_new_password).error = null
                        }
                    }
                    App.showToast(R.string.sysmsg_save_success)
                } else {
                    // Also reached with a null result.
                    settings_error(result)
                }
            }
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {}
            override fun OnTaskProgress(progress: Int?) {}
        }

        val service = DataService()
        service.postMySettings(newEmail, newPassword, httpTaskListener)
    }

    fun settings_error(r : JSONObject?){
        var focusView: View? = null
        var err: String? = null

        val email_et = findViewById<EditText>(R.id.et_new_email)

        // With a null result err stays null, so the mapping below is skipped and only the generic
        // message is set.
        if (r != null) {
            // A failed response with no "error" key gets the same prompt as no response.
            err = r.optString("error", getString(R.string.msg_enter_correct_info))
        } else {
            email_et.error = getString(R.string.msg_enter_correct_info)
            focusView = email_et
        }

        if(err != null) {
            when (err) {
                "user_not_exists" -> {
                    email_et.error = getString(R.string.msg_user_un_registered)
                    focusView = email_et
                }
                "email_already_exists" -> {
                    email_et.error = getString(R.string.msg_enter_un_registered_email)
                    focusView = email_et
                }
                "invalid_user" -> {
                    email_et.error = getString(R.string.msg_invalid_user)
                    focusView = email_et
                }
                "invalid_email" -> {
                    email_et.error = getString(R.string.msg_invalid_email)
                    focusView = email_et
                }
                else -> {
                    // Codes not matched above are shown as the raw server string.
                    email_et.error = err
                    focusView = email_et
                }
            }
        }
        // Focus the form field with the error.
        focusView?.requestFocus()
    }
}
