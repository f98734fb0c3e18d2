package com.beltevio.skypoker

import com.beltevio.skypoker.activities.Login.LoginActivity
import com.beltevio.skypoker.support.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndShowsLogin() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        Host.devMode()
        val login = Host.start(LoginActivity::class.java).get()
        Host.page(login, 0); Host.page(login, 1); Host.page(login, 2)
    }
}
