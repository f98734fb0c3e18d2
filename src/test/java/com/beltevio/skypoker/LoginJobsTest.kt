package com.beltevio.skypoker

import android.widget.TextView
import com.beltevio.skypoker.support.Host
import com.beltevio.skypoker.support.OtherPlayer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @Before
    fun setUp() = Host.devMode()

    @Test
    fun signInEntersTheLobby() {
        val user = OtherPlayer("ann" + System.nanoTime() % 100000)
        val main = Host.signIn(user.username, "secret9").get()
        assertEquals(user.username, main.findViewById<TextView>(R.id.tvUsername).text.toString())
        Host.waitUntil("the amount") { main.findViewById<TextView>(R.id.tvUserAmount).text.toString() == "100,000" }
    }
}
