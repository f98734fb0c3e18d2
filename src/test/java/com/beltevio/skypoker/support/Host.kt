package com.beltevio.skypoker.support

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.beltevio.skypoker.R
import com.beltevio.skypoker.activities.Login.LoginActivity
import com.beltevio.skypoker.activities.Main.MainActivity
import com.beltevio.system.core.AppConfig
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * What a user and the device do in the jobs' tests: development mode with the stand-in server's address,
 * taps and typing, and letting the main loop (and its clock) run until something has happened.
 */
object Host {
    /** The code's development mode, as a developer build runs it. */
    fun devMode() {
        AppConfig.current.init(-1, RuntimeEnvironment.getApplication(), "development")
    }

    /** Runs the main loop, 50 ms of its clock at a time, until [done] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** The next activity the app starts whose class is [cls] (other intents, like the store page, pass by). */
    fun nextStarted(cls: Class<out Activity>): Intent {
        var found: Intent? = null
        waitUntil("${cls.simpleName} to start") {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            var intent = app.nextStartedActivity
            while (intent != null && intent.component?.className != cls.name) intent = app.nextStartedActivity
            found = intent
            found != null
        }
        return found!!
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** A login page (0 sign in, 1 sign up, 2 reset) once the pager has made it. */
    fun page(activity: FragmentActivity, index: Int): View {
        waitUntil("login page $index") { activity.supportFragmentManager.findFragmentByTag("f$index")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("f$index")!!.requireView()
    }

    fun type(view: View, id: Int, text: String) {
        view.findViewById<EditText>(id).setText(text)
    }

    fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
    }

    /** Signs in on the login page with the stand-in server's address typed in, up to the lobby. */
    fun signIn(username: String, password: String): ActivityController<MainActivity> {
        val login = start(LoginActivity::class.java).get()
        val page = page(login, 0)
        type(page, R.id.et_host, StandInServer.host)
        type(page, R.id.et_username, username)
        type(page, R.id.et_password, password)
        click(page, R.id.btn_login)
        return start(MainActivity::class.java, nextStarted(MainActivity::class.java))
    }
}
