package com.beltevio.skypoker

import android.view.View
import com.beltevio.skypoker.activities.Login.LoginActivity
import com.beltevio.skypoker.support.Host
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1: App starts from the manifest and its launcher screen shows the three login pages. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndShowsTheLoginPages() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // SoundManager prepared the sounds at start: playing one it has not loaded would throw.
        App.sounds.playSoundOnce("uwin.mp3")
        App.sounds.playSoundOnce("all-in2.mp3")
        Host.devMode()
        val login = Host.start(LoginActivity::class.java).get()
        for ((page, ids) in listOf(0 to listOf(R.id.et_host, R.id.btn_login), 1 to listOf(R.id.et_password_confirm, R.id.btn_signup),
                2 to listOf(R.id.et_email, R.id.btn_reset))) {
            for (id in ids) assertNotNull(Host.page(login, page).findViewById<View>(id))
        }
        assertTrue(Host.page(login, 0).findViewById<View>(R.id.et_host).isShown)
    }
}
