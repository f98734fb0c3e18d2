/*
 * Robolectric tests of LoginActivity's three ViewPager2 pages, 0 for sign in, 1 for sign up and 2
 * for password reset, against the server at StandInServer.host. They type into fields and click
 * through Host, then wait for an error on a field, a toast, stored values or a started
 * MainActivity. mainStarted drains the app's queue of started intents, so each call reports only
 * starts since the previous call. The last test takes LoginSignInPerform from
 * PlaceholderFragment.PerformsMap and calls its steps directly to check the game data and version
 * gate.
 */
package com.beltevio.skypoker

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.beltevio.skypoker.activities.Login.LoginActivity
import com.beltevio.skypoker.activities.Login.LoginPerformKeys
import com.beltevio.skypoker.activities.Login.LoginSignInPerform
import com.beltevio.skypoker.activities.Login.LoginSignUpPerform
import com.beltevio.skypoker.activities.Main.MainActivity
import com.beltevio.skypoker.support.Host
import com.beltevio.skypoker.support.OtherPlayer
import com.beltevio.skypoker.support.StandInServer
import com.beltevio.system.core.AppConfig
import com.beltevio.system.core.PlaceholderFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Jobs 2 to 5: sign in, sign up, reset password and clear the stored login, from LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @Before
    fun setUp() = Host.devMode()

    /**
     * The nanoTime suffix keeps names unique, e.g. "ann" becomes "ann5321".
     */
    private fun unique(name: String) = name + System.nanoTime() % 100000

    /** A login screen whose host field shows the stand-in's address, stored on an earlier sign-in attempt. */
    private fun loginWithStoredHost(): LoginActivity {
        // Storing the host before start makes the host field show it.
        App.storage.saveOptions(AppConfig.SECTION_API_HOST, StandInServer.host)
        return Host.start(LoginActivity::class.java).get()
    }

    private fun error(page: View, id: Int) = page.findViewById<EditText>(id).error?.toString()

    private fun text(page: View, id: Int) = page.findViewById<EditText>(id).text.toString()

    /** Clicks [button] and waits until field [id] shows [message]. */
    private fun clickForError(page: View, button: Int, id: Int, message: String) {
        Host.click(page, button)
        // Waits because most of these errors come back from the server.
        Host.waitUntil("'$message' on the field") { error(page, id) == message }
    }

    /** Whether the app has started MainActivity since the last call (other intents are dropped). */
    private fun mainStarted(): Boolean {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started = false
        // Pops every queued intent, so a queue of Rooms then Main gives true and ends empty.
        while (true) {
            val intent = app.nextStartedActivity ?: return started
            if (intent.component?.className == MainActivity::class.java.name) started = true
        }
    }

    @Test
    fun signInEntersTheLobby() {
        val user = OtherPlayer(unique("ann"))
        val main = Host.signIn(user.username, "secret9").get()
        assertEquals(user.id, App.getLoggedUser().getInt("id"))
        // The game action table, keyed by id as text, is loaded on sign in; "5" is All-In.
        assertEquals("All-In", (App.bag.getData(AppKeys.k_game_action_byid) as JSONObject).getString("5"))
        assertEquals(user.username, main.findViewById<TextView>(R.id.tvUsername).text.toString())
        Host.waitUntil("the amount") { main.findViewById<TextView>(R.id.tvUserAmount).text.toString() == "100,000" }

        // The next start shows the stored host and login form again.
        val page = Host.page(Host.start(LoginActivity::class.java).get(), 0)
        // A successful sign-in stores the host, name and password for the next start.
        assertEquals(StandInServer.host, text(page, R.id.et_host))
        assertEquals(user.username, text(page, R.id.et_username))
        assertEquals("secret9", text(page, R.id.et_password))
    }

    @Test
    fun signUpThenSignsIn() {
        val login = loginWithStoredHost()
        val page = Host.page(login, 1)
        val name = unique("bea")
        Host.type(page, R.id.et_username, name)
        Host.type(page, R.id.et_password, "secret9")
        Host.type(page, R.id.et_password_confirm, "secret9")
        Host.click(page, R.id.btn_signup)
        // Sign-up goes straight on to the lobby.
        Host.nextStarted(MainActivity::class.java)
        assertEquals("Registration complete.", ShadowToast.getTextOfLatestToast())
        // The pager returns to the sign-in page with the new name filled in.
        assertEquals(0, login.findViewById<ViewPager2>(R.id.page_container).currentItem)
        assertEquals(name, text(Host.page(login, 0), R.id.et_username))
        assertEquals(name, App.getLoggedUser().getString("username"))
    }

    @Test
    fun resetPasswordSendsTheMail() {
        val user = OtherPlayer(unique("cid"))
        val email = user.username + "@example.com"
        // Reset needs an email known to the server, so one is set first.
        assertTrue(OtherPlayer.post("game/gmyset", user.cookie, "newemail" to email).second.getBoolean("success"))
        val page = Host.page(loginWithStoredHost(), 2)
        Host.type(page, R.id.et_email, email)
        Host.click(page, R.id.btn_reset)
        Host.waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "A new password has been sent to your email." }
        assertNull(error(page, R.id.et_email))
    }

    @Test
    fun clearEmptiesTheStoredLogin() {
        App.storage.saveLoginForm("dan", "secret9")
        val page = Host.page(Host.start(LoginActivity::class.java).get(), 0)
        assertEquals("dan", text(page, R.id.et_username))
        // A long press offers the popup menu; "clear password" keeps the name.
        page.findViewById<View>(R.id.btn_clear).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.clear_login_password))
        assertEquals("dan", text(page, R.id.et_username))
        assertEquals("", text(page, R.id.et_password))
        // Only the stored password is emptied here; the name stays.
        assertEquals("", App.storage.loadLoginPassword())
        // A plain click clears both fields.
        Host.click(page, R.id.btn_clear)
        assertEquals("", text(page, R.id.et_username))
        assertEquals("", text(page, R.id.et_password))
        // A new start finds nothing stored.
        val again = Host.page(Host.start(LoginActivity::class.java).get(), 0)
        assertEquals("", text(again, R.id.et_username))
        assertEquals("", text(again, R.id.et_password))
    }

    @Test
    fun signInErrorsLandOnTheFields() {
        val user = OtherPlayer(unique("eve"))
        val page = Host.page(Host.start(LoginActivity::class.java).get(), 0)
        Host.type(page, R.id.et_host, StandInServer.host)
        // The username is empty here.
        clickForError(page, R.id.btn_login, R.id.et_username, "Invalid username.")

        Host.type(page, R.id.et_username, user.username)
        Host.type(page, R.id.et_password, "12345")
        clickForError(page, R.id.btn_login, R.id.et_password, "Wrong password, or shorter than 6 characters.")
        // A password error clears the earlier username error.
        assertNull(error(page, R.id.et_username))

        Host.type(page, R.id.et_password, "secret8")
        // The wrong password of a real user comes back from the server on the username field, with
        // the same text.
        clickForError(page, R.id.btn_login, R.id.et_username, "Wrong password, or shorter than 6 characters.")

        Host.type(page, R.id.et_username, unique("nobody"))
        clickForError(page, R.id.btn_login, R.id.et_username, "User is not registered.")

        // No server at that address: no response at all.
        Host.type(page, R.id.et_host, "127.0.0.1:1")
        // Port 1 on this host has no server, so no reply arrives and this message shows.
        clickForError(page, R.id.btn_login, R.id.et_username, "Unauthorized request.")
        assertFalse(mainStarted())
    }

    @Test
    fun signUpRefusals() {
        val taken = OtherPlayer(unique("fay"))
        val page = Host.page(loginWithStoredHost(), 1)
        Host.type(page, R.id.et_username, "")
        clickForError(page, R.id.btn_signup, R.id.et_username, "Please enter a username.")

        Host.type(page, R.id.et_username, unique("gus"))
        Host.type(page, R.id.et_password, "12345")
        clickForError(page, R.id.btn_signup, R.id.et_password, "Wrong password, or shorter than 6 characters.")

        Host.type(page, R.id.et_password, "secret9")
        Host.type(page, R.id.et_password_confirm, "secret8")
        clickForError(page, R.id.btn_signup, R.id.et_password_confirm, "The passwords do not match.")

        Host.type(page, R.id.et_password_confirm, "secret9")
        Host.type(page, R.id.et_username, taken.username)
        clickForError(page, R.id.btn_signup, R.id.et_username, "This username is already registered.")

        // Blanks pass the app's check; the server trims them away.
        Host.type(page, R.id.et_username, "   ")
        // Three blanks pass the local check; the server's reply puts "Invalid user." on the name
        // field.
        clickForError(page, R.id.btn_signup, R.id.et_username, "Invalid user.")
        assertFalse(mainStarted())

        // A failure the app makes itself (an empty reply) carries no error code.
        (PlaceholderFragment.PerformsMap!![LoginPerformKeys.SIGN_UP] as LoginSignUpPerform)
            .signup_error(JSONObject().put("success", false).put("message", "Empty response!"))
        // With no error code, the general message lands on the username field.
        assertEquals("Please enter correct information.", error(page, R.id.et_username))
    }

    @Test
    fun resetRefusals() {
        val page = Host.page(loginWithStoredHost(), 2)
        // The empty email is caught first, then one without @, then one with @ but no dot.
        clickForError(page, R.id.btn_reset, R.id.et_email, "Please enter your email.")
        Host.type(page, R.id.et_email, "nobody")
        clickForError(page, R.id.btn_reset, R.id.et_email, "Invalid email.")
        // Has an @ but no dot.
        Host.type(page, R.id.et_email, "nobody@home")
        clickForError(page, R.id.btn_reset, R.id.et_email, "Invalid email.")
        Host.type(page, R.id.et_email, unique("nobody") + "@example.com")
        clickForError(page, R.id.btn_reset, R.id.et_email, "User is not registered.")
        // None of these refusals shows a toast.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enteringTheLobbyChecksDataAndVersion() {
        val page = Host.page(loginWithStoredHost(), 0)
        Host.click(page, R.id.btn_login) // empty name: refused, but the performer now knows this screen
        // Taken from PerformsMap so its steps can be called without going through the form.
        val performer = PlaceholderFragment.PerformsMap!![LoginPerformKeys.SIGN_IN] as LoginSignInPerform

        // Prepared data refused (a session the server does not know): a toast, no lobby.
        val cookies = App.LocalCookieStore.cookies
        // Without cookies the server does not know the session, so loading the game data fails.
        App.LocalCookieStore.clear()
        App.logged_in(JSONObject().put("id", 1))
        // Drains earlier starts so the check below sees only new ones.
        mainStarted()
        performer.after_login_success()
        Host.waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Could not load the game data." }
        assertFalse(mainStarted())
        // The cookies are restored so the version checks below run with a valid session.
        cookies.forEach { App.LocalCookieStore.addCookie(it) }

        // The server's version is compared with the app's part by part as numbers: "1.0.100"
        // refuses although it sorts below "1.0.56" as text, and these cases place the app at or
        // above 1.0.56 and below 1.0.58.
        for ((version, enters) in listOf("1.0.58" to false, "1.0.100" to false, "1.1.0" to false, "1.0.56" to true, "0.9.9" to true, "0" to true)) {
            App.bag.setData(AppKeys.k_game_option, JSONObject().put("game_client_android_version", version))
            performer.check_and_enter()
            // The version is the assert message, so a failure names the case.
            assertEquals(version, enters, mainStarted())
            // A refusal names the version the server asks for.
            if (!enters) assertEquals("Please update the app to version $version.", ShadowToast.getTextOfLatestToast())
        }
    }
}
