/*
 * Robolectric tests that drive AccountActivity, SettingsActivity and RequestsActivity from a
 * signed-in lobby against the server at StandInServer.host. Each test makes a fresh user through
 * OtherPlayer, signs in with Host, opens a screen by clicking its lobby button, fills views and
 * clicks, then waits for a toast or checks storage and the server's own records. OtherPlayer.post
 * also changes server state behind the app's back, to show how the screens react to balances or
 * accounts changed elsewhere. Before each test, setUp calls Host.devMode().
 */
package com.beltevio.skypoker

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.beltevio.skypoker.activities.Help.SettingsActivity
import com.beltevio.skypoker.activities.Main.MainActivity
import com.beltevio.skypoker.activities.Main.RequestsActivity
import com.beltevio.skypoker.activities.User.AccountActivity
import com.beltevio.skypoker.libraries.GameHelper
import com.beltevio.skypoker.libraries.managers.SoundManager
import com.beltevio.skypoker.libraries.managers.StorageManager
import com.beltevio.skypoker.support.Host
import com.beltevio.skypoker.support.OtherPlayer
import com.beltevio.skypoker.support.StandInServer
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Jobs 10, 11 and 14: the bank account, the settings and the deposit and withdraw requests. */
@RunWith(RobolectricTestRunner::class)
class LobbyFormsTest {
    @Before
    fun setUp() = Host.devMode()

    /**
     * The nanoTime suffix gives each run a new name, e.g. "acc" becomes "acc41234"; with account
     * true the user gets a saved bank account with bank_id 2.
     */
    private fun user(name: String, account: Boolean = false) = OtherPlayer(name + System.nanoTime() % 100000).also {
        if (account) OtherPlayer.post("game/gmyacc", it.cookie, "bank_id" to "2", "acc_number" to "123456", "acc_name" to "Ann Smith")
    }

    /**
     * Host.nextStarted hands back the Intent that the click started, and the activity is then
     * started from it, so extras reach the new screen.
     */
    private fun <T : Activity> open(from: Activity, id: Int, cls: Class<T>): ActivityController<T> {
        from.findViewById<View>(id).performClick()
        return Host.start(cls, Host.nextStarted(cls))
    }

    /**
     * Waits because the toast follows a server reply; only the latest toast is compared.
     */
    private fun toast(text: String) = Host.waitUntil("the toast $text") { ShadowToast.getTextOfLatestToast() == text }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    // ---- Job 10: bank account

    private fun fill(account: Activity, number: String, name: String) {
        account.findViewById<EditText>(R.id.et_bank_account_number).setText(number)
        account.findViewById<EditText>(R.id.et_bank_account_name).setText(name)
        // Name and number are set first, so the save click validates both.
        account.findViewById<View>(R.id.btn_save).performClick()
    }

    @Test
    fun bankAccountIsSavedThenLocked() {
        val main = Host.signIn(user("acc").username, "secret9").get()
        val account = open(main, R.id.tvAccountButton, AccountActivity::class.java).get()
        val banks = account.findViewById<Spinner>(R.id.spn_request_bank_id)
        // The spinner lists the server's banks in server order.
        assertEquals(listOf("First Bank", "Second Bank", "Third Bank"), (0 until banks.count).map { banks.getItemAtPosition(it).toString() })
        banks.setSelection(2)
        fill(account, "7700112233", "Ann Smith")
        // A successful save finishes the screen.
        toast("Saved.")
        assertTrue(account.isFinishing)

        // Reopening shows the saved values read back from the server, with every field locked and
        // the save button gone.
        val again = open(main, R.id.tvAccountButton, AccountActivity::class.java).get()
        val spinner = again.findViewById<Spinner>(R.id.spn_request_bank_id)
        assertEquals(2, spinner.selectedItemPosition)
        assertFalse(spinner.isEnabled)
        assertEquals("7700112233", text(again, R.id.et_bank_account_number))
        assertEquals("Ann Smith", text(again, R.id.et_bank_account_name))
        assertFalse(again.findViewById<View>(R.id.et_bank_account_number).isEnabled)
        assertFalse(again.findViewById<View>(R.id.et_bank_account_name).isEnabled)
        assertEquals(View.GONE, again.findViewById<View>(R.id.btn_save).visibility)
    }

    @Test
    fun bankAccountRefusesAShortNameASmallNumberAndAServerError() {
        val user = user("accx")
        val main = Host.signIn(user.username, "secret9").get()
        val account = open(main, R.id.tvAccountButton, AccountActivity::class.java).get()
        // Asserted without waiting, so each of these refusals happens before any request; a name
        // of " A " fails even though the number is valid.
        fill(account, "123456", " A ")
        assertEquals("Please enter a correct account name.", ShadowToast.getTextOfLatestToast())
        fill(account, "999", "Ann")
        assertEquals("Please enter a correct account number.", ShadowToast.getTextOfLatestToast())
        fill(account, "", "Ann")
        assertEquals("Please enter a correct account number.", ShadowToast.getTextOfLatestToast())
        assertFalse(account.isFinishing)

        // Saved elsewhere meanwhile: the server refuses and its message shows.
        OtherPlayer.post("game/gmyacc", user.cookie, "bank_id" to "1", "acc_number" to "5555", "acc_name" to "Ann")
        // The input is now valid, so only the server's refusal remains, and its message becomes
        // the toast.
        fill(account, "123456", "Ann")
        toast("The bank account is already saved.")
        assertFalse(account.isFinishing)
    }

    // ---- Job 11: settings

    @Suppress("UNCHECKED_CAST")
    private fun soundVolume(name: String): Float {
        // Reads SoundManager's private map of MediaPlayers by reflection, so the volume actually
        // given to a player can be checked.
        val field = SoundManager::class.java.getDeclaredField("soundsList").apply { isAccessible = true }
        return shadowOf((field.get(App.sounds) as Map<String, MediaPlayer>)[name]).leftVolume
    }

    @Test
    fun settingsStoreTheSoundSwitchAndPostEmailAndPassword() {
        val user = user("set")
        val main = Host.signIn(user.username, "secret9").get()
        val settings = open(main, R.id.tvSettingsButton, SettingsActivity::class.java).get()
        val sound = settings.findViewById<CheckBox>(R.id.chk_toggle_sound)
        // Sound starts switched on.
        assertTrue(sound.isChecked)
        // One click stores VOLUME_OFF at once, without the save button.
        sound.performClick()
        assertEquals(GameHelper.VOLUME_OFF, App.storage.loadOptions(GameHelper.SOUND_VOLUME).toFloat())
        App.sounds.letOptions() // as a table does when it opens
        App.sounds.playSoundOnce("nexttap.mp3")
        assertEquals(GameHelper.VOLUME_OFF, soundVolume("nexttap.mp3"))
        // A new settings screen reads the switch back from storage, unchecked.
        assertFalse(open(main, R.id.tvSettingsButton, SettingsActivity::class.java).get()
            .findViewById<CheckBox>(R.id.chk_toggle_sound).isChecked)

        val email = "${user.username}@example.com"
        settings.findViewById<EditText>(R.id.et_new_email).setText(email)
        settings.findViewById<EditText>(R.id.et_new_password).setText("newpass9")
        settings.findViewById<View>(R.id.btn_save).performClick()
        toast("Saved.")
        // After saving, both the logged user's email and the stored login password hold the new
        // values.
        assertEquals(email, App.getLoggedUser().getString("email"))
        assertEquals("newpass9", App.storage.loadLoginPassword())
        // Signing in on the server with the new password proves it changed there; .second is the
        // reply JSON.
        val login = OtherPlayer.post("auth/login", null, "username" to user.username, "password" to "newpass9").second
        assertEquals(email, login.getJSONObject("data").getJSONObject("user").getString("email"))
    }

    @Test
    fun settingsShowAnInvalidOrTakenEmail() {
        val other = user("taken")
        // Another user claims an email first, so typing it later hits the taken-email error.
        OtherPlayer.post("game/gmyset", other.cookie, "newemail" to "${other.username}@example.com")
        val main = Host.signIn(user("setx").username, "secret9").get()
        val settings = open(main, R.id.tvSettingsButton, SettingsActivity::class.java).get()
        val email = settings.findViewById<EditText>(R.id.et_new_email)
        for ((typed, error) in listOf("bad@" to "Invalid email.", "${other.username}@example.com" to "This email is already registered.")) {
            email.setText(typed)
            settings.findViewById<View>(R.id.btn_save).performClick()
            // Each error is waited for on the email field itself, not shown as a toast.
            Host.waitUntil("the error $error") { email.error?.toString() == error }
        }
        // Neither attempt changes the logged user's email.
        assertEquals("", App.getLoggedUser().getString("email"))
    }

    // ---- Job 14: deposit and withdraw requests

    private fun requestForm(main: MainActivity, button: Int): RequestsActivity {
        val requests = open(main, button, RequestsActivity::class.java).get()
        // The form counts as ready once its title ends with "request".
        Host.waitUntil("the request form") { text(requests, R.id.tvDialogTitle).endsWith("request") }
        return requests
    }

    /**
     * Reads the request row straight from the server's API with the user's cookie and takes the
     * first element of data.
     */
    private fun serverRequest(user: OtherPlayer, id: String) = OtherPlayer.client.newCall(
        Request.Builder().url("https://${StandInServer.host}/api/game/grequest?request_id=$id").header("Cookie", user.cookie).build()
    ).execute().use { JSONObject(it.body()!!.string()).getJSONArray("data").getJSONObject(0) }

    @Test
    fun depositRequestIsSentOnceUntilChecked() {
        // The account is needed: without one, requestChecksRefuseBeforeSending shows the form
        // refusing before any request is sent.
        val user = user("dep", account = true)
        val main = Host.signIn(user.username, "secret9").get()
        val deposit = requestForm(main, R.id.tvDepositButton)
        assertEquals("Deposit request", text(deposit, R.id.tvDialogTitle))
        assertEquals(View.GONE, deposit.findViewById<View>(R.id.sb_expense_money).visibility)
        // The grouping comma is accepted: the server records 5000.0.
        deposit.findViewById<EditText>(R.id.et_request_money).setText("5,000")
        deposit.findViewById<View>(R.id.btn_yes).performClick()
        toast("Saved.")
        assertTrue(deposit.isFinishing)
        // The id of the sent request is stored under IS_GAME_REQUEST_SENT; iotype 1 is a deposit
        // and bank 2 comes from the account made in user().
        val sent = serverRequest(user, App.storage.loadOptions(StorageManager.IS_GAME_REQUEST_SENT))
        assertEquals(1, sent.getInt("iotype_id"))
        assertEquals(5000.0, sent.getDouble("money"), 0.0)
        assertEquals(2, sent.getInt("bank_id"))

        // While that request is unchecked, a second deposit form refuses at once and closes
        // itself.
        val again = open(main, R.id.tvDepositButton, RequestsActivity::class.java).get()
        toast("Your request has already been sent.")
        assertTrue(again.isFinishing)
    }

    @Test
    fun withdrawRequestTakesItsAmountFromTheSeekBar() {
        val user = user("wd", account = true)
        // A withdraw of 1,750 made elsewhere leaves 100,000 - 1,750 = 98,250.
        OtherPlayer.post("game/grequest", user.cookie, "user_id" to "${user.id}", "iotype_id" to "2", "bank_id" to "2", "money" to "1750")
        val lobby = Host.signIn(user.username, "secret9")
        val withdraw = requestForm(lobby.get(), R.id.tvWithdrawButton)
        assertEquals("Withdraw request", text(withdraw, R.id.tvDialogTitle))
        // The amount field is read-only; the seek bar and the add and minus buttons set it.
        assertFalse(withdraw.findViewById<View>(R.id.et_request_money).isEnabled)
        assertEquals("1,000", text(withdraw, R.id.et_request_money))
        val bar = withdraw.findViewById<SeekBar>(R.id.sb_expense_money)
        assertEquals(194, bar.max) // whole 500 steps in 98,250 - 1,000
        withdraw.findViewById<View>(R.id.btn_add_money).performClick()
        withdraw.findViewById<View>(R.id.btn_add_money).performClick()
        withdraw.findViewById<View>(R.id.btn_minus_money).performClick()
        // Add, add, minus leaves step 1: 1,000 + 1 × 500 = 1,500.
        assertEquals("1,500", text(withdraw, R.id.et_request_money))
        bar.progress = bar.max
        // At step 194, 1,000 + 194 × 500 = 98,000, and the leftover 250 is added to reach 98,250.
        assertEquals("98,250", text(withdraw, R.id.et_request_money)) // the last step takes the remainder too
        bar.progress = 2
        assertEquals("2,000", text(withdraw, R.id.et_request_money))
        withdraw.findViewById<View>(R.id.btn_yes).performClick()
        toast("Saved.")
        // The lobby's pause and resume reload the balance: 98,250 - 2,000 = 96,250.
        lobby.pause().resume()
        Host.waitUntil("the new amount") { text(lobby.get(), R.id.tvUserAmount) == "96,250" }
    }

    @Test
    fun requestChecksRefuseBeforeSending() {
        val user = user("req")
        val lobby = Host.signIn(user.username, "secret9")
        val deposit = requestForm(lobby.get(), R.id.tvDepositButton)
        // With no account, the account-name check refuses first, whatever the amount is.
        deposit.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals("Please enter a correct account name.", ShadowToast.getTextOfLatestToast())

        // An account and a withdraw made elsewhere reach the lobby on its next visit.
        OtherPlayer.post("game/gmyacc", user.cookie, "bank_id" to "2", "acc_number" to "123456", "acc_name" to "Ann Smith")
        // A withdraw of 99,500 leaves 500, below the withdraw minimum.
        OtherPlayer.post("game/grequest", user.cookie, "user_id" to "${user.id}", "iotype_id" to "2", "bank_id" to "2", "money" to "99500")
        lobby.pause().resume()
        Host.waitUntil("the new amount") { text(lobby.get(), R.id.tvUserAmount) == "500" }
        val form = requestForm(lobby.get(), R.id.tvDepositButton)
        val money = form.findViewById<EditText>(R.id.et_request_money)
        // Too small, too large and empty all give the same message, and the form stays open.
        for (typed in listOf("499", "1000001", "")) {
            money.setText(typed)
            form.findViewById<View>(R.id.btn_yes).performClick()
            assertEquals("The deposit must be at least 500.", ShadowToast.getTextOfLatestToast())
        }
        assertFalse(form.isFinishing)

        // A balance under the withdraw minimum is offered whole, and refused.
        val withdraw = requestForm(lobby.get(), R.id.tvWithdrawButton)
        assertEquals("500", text(withdraw, R.id.et_request_money))
        withdraw.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals("The withdrawal must be at least 1000.", ShadowToast.getTextOfLatestToast())
        assertFalse(withdraw.isFinishing)
    }

    @Test
    fun withdrawRefusedByTheServerShowsItsError() {
        val user = user("wdx", account = true)
        val main = Host.signIn(user.username, "secret9").get()
        // The lobby must read 100,000 before the balance drops.
        Host.waitUntil("the amount") { text(main, R.id.tvUserAmount) == "100,000" }
        // The balance falls elsewhere after the lobby read it.
        OtherPlayer.post("game/grequest", user.cookie, "user_id" to "${user.id}", "iotype_id" to "2", "bank_id" to "2", "money" to "99000")
        val withdraw = requestForm(main, R.id.tvWithdrawButton)
        // Step 2 gives 1,000 + 2 × 500 = 2,000.
        withdraw.findViewById<SeekBar>(R.id.sb_expense_money).progress = 2
        withdraw.findViewById<View>(R.id.btn_yes).performClick()
        // The toast is "Warning " followed by the server's error code, and the form closes.
        toast("Warning not_enough_balance")
        assertTrue(withdraw.isFinishing)
        // The refused amount is back: the next form offers the whole balance the lobby read.
        assertEquals(198, requestForm(main, R.id.tvWithdrawButton).findViewById<SeekBar>(R.id.sb_expense_money).max)
    }
}
