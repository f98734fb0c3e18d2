/*
 * Robolectric tests of the lobby (MainActivity) and the screens it opens, signed in against the
 * server at StandInServer.host. They cover the user and amount shown, reloading the amount, which
 * activity each button starts, hiding a short warning, choosing an avatar, the help feed and
 * leader lists, and the timing of the interstitial and rewarded ads. Changes made elsewhere go
 * through OtherPlayer, and the app's reaction is awaited through Host.waitUntil, because replies
 * arrive asynchronously. Ad timing is driven by writing past timestamps, in seconds, into
 * StorageManager options.
 */
package com.beltevio.skypoker

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.beltevio.skypoker.activities.Help.FeedsActivity
import com.beltevio.skypoker.activities.Help.SettingsActivity
import com.beltevio.skypoker.activities.Leaders.LeadersActivity
import com.beltevio.skypoker.activities.Main.RequestsActivity
import com.beltevio.skypoker.activities.Rooms.RoomsActivity
import com.beltevio.skypoker.activities.User.AccountActivity
import com.beltevio.skypoker.activities.User.ProfileActivity
import com.beltevio.skypoker.components.MyGridView
import com.beltevio.skypoker.libraries.managers.StorageManager
import com.beltevio.skypoker.support.Host
import com.beltevio.skypoker.support.OtherPlayer
import com.beltevio.skypoker.support.StandInServer
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.helpers.AppHelper
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 6, 9, 12, 13 and 15: the lobby, the avatar, the help feed, the leader board and the rewarded ad. */
@RunWith(RobolectricTestRunner::class)
class LobbyJobsTest {
    @Before
    fun setUp() = Host.devMode()

    /**
     * The nanoTime suffix keeps names unique across runs.
     */
    private fun user(name: String) = OtherPlayer(name + System.nanoTime() % 100000)

    private fun <T : Activity> open(from: Activity, id: Int, cls: Class<T>): ActivityController<T> {
        from.findViewById<View>(id).performClick()
        return Host.start(cls, Host.nextStarted(cls))
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Waits because the amount is filled in from a server reply.
     */
    private fun amountShown(main: Activity, amount: String) =
        Host.waitUntil("the amount $amount") { text(main, R.id.tvUserAmount) == amount }

    @Test
    fun lobbyShowsTheUserAndOpensEachScreen() {
        val user = user("lob")
        val main = Host.signIn(user.username, "secret9").get()
        assertEquals(user.username, text(main, R.id.tvUsername))
        amountShown(main, "100,000")
        assertEquals("Deposits and withdrawals are handled by the staff within a day.", text(main, R.id.tv_warning))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_warning).visibility)
        // The banner is taken as loaded once the ImageView holds a decoded bitmap 4 pixels wide.
        Host.waitUntil("the banner") {
            (main.findViewById<ImageView>(R.id.ivBanner).drawable as? BitmapDrawable)?.bitmap?.width == 4
        }

        // A tap on the amount reloads it: a withdraw made elsewhere shows.
        OtherPlayer.post("game/grequest", user.cookie, "user_id" to "${user.id}", "iotype_id" to "2",
            "bank_id" to "1", "money" to "1000")
        // The tap shows "Updating…" at once, then 100,000 - 1,000 = 99,000.
        main.findViewById<View>(R.id.tvUserAmount_Container).performClick()
        assertEquals("Updating…", ShadowToast.getTextOfLatestToast())
        amountShown(main, "99,000")

        val screens = listOf(R.id.loJustPlay to RoomsActivity::class.java, R.id.ivAvatarButton to ProfileActivity::class.java,
            R.id.tvAccountButton to AccountActivity::class.java, R.id.tvSettingsButton to SettingsActivity::class.java,
            R.id.tvHelpButton to FeedsActivity::class.java, R.id.loLeaderBoard to LeadersActivity::class.java)
        for ((id, cls) in screens) {
            main.findViewById<View>(id).performClick()
            // nextStarted takes the intent each click started, checked against the expected class.
            Host.nextStarted(cls)
        }
        main.findViewById<View>(R.id.tvDepositButton).performClick()
        // Deposit and withdraw share RequestsActivity and differ only by ARG_NUMBER, 1 and 2 here;
        // the 0 default would flag a missing extra.
        assertEquals(1, Host.nextStarted(RequestsActivity::class.java).getIntExtra(ArgumentPassKeys.ARG_NUMBER, 0))
        main.findViewById<View>(R.id.tvWithdrawButton).performClick()
        assertEquals(2, Host.nextStarted(RequestsActivity::class.java).getIntExtra(ArgumentPassKeys.ARG_NUMBER, 0))
    }

    @Test
    fun lobbyHidesAWarningShorterThanTwoCharacters() {
        val lobby = Host.signIn(user("warn").username, "secret9")
        (App.bag.getData(AppKeys.k_game_option) as JSONObject).put("stuff_contact_msg", "x")
        // Resume re-reads the game option, and the one-character "x" hides the warning.
        lobby.pause().resume()
        assertEquals(View.GONE, lobby.get().findViewById<View>(R.id.tv_warning).visibility)
    }

    @Test
    fun chosenAvatarIsSavedAndShownInTheLobby() {
        val user = user("ava")
        val lobby = Host.signIn(user.username, "secret9")
        val profile = open(lobby.get(), R.id.ivAvatarButton, ProfileActivity::class.java).get()
        val grid = profile.findViewById<MyGridView>(R.id.avatarGridView)
        // The grid has one cell per file under images/avatars.
        assertEquals(profile.assets.list("images/avatars")!!.size, grid.adapter.count)
        // Cells are clicked only after every one is laid out.
        Host.waitUntil("the avatars") { grid.childCount == grid.adapter.count }
        // The third cell, index 2, is avatar3.png.
        grid.getChildAt(2).performClick()
        Host.waitUntil("the saved toast") { ShadowToast.getTextOfLatestToast() == "Saved." }

        lobby.pause().resume()
        val shown = (lobby.get().findViewById<ImageView>(R.id.ivAvatarButton).drawable as BitmapDrawable).bitmap
        // sameAs compares pixels with the asset, so the lobby shows the chosen file itself.
        assertTrue(shown.sameAs(BitmapFactory.decodeStream(profile.assets.open("images/avatars/avatar3.png"))))
        val login = OtherPlayer.post("auth/login", null, "username" to user.username, "password" to "secret9").second
        // The server keeps the avatar inside customdata, a JSON string parsed again here.
        assertEquals("avatar3.png", JSONObject(login.getJSONObject("data").getJSONObject("user").getString("customdata")).getString("avatar"))
    }

    @Test
    fun helpFeedListsTheServersRows() {
        val lobby = Host.signIn(user("feed").username, "secret9")
        val feeds = open(lobby.get(), R.id.tvHelpButton, FeedsActivity::class.java).get()
        val list = feeds.findViewById<ListView>(R.id.feedListView)
        // Three rows come from the server's feed; the index column counts from 1.
        Host.waitUntil("the feed rows") { list.childCount == 3 }
        val first = list.getChildAt(0)
        assertEquals("1", first.findViewById<TextView>(R.id.tvIndex).text.toString())
        assertEquals("How to play", first.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(first.findViewById<TextView>(R.id.tvContent).text.toString().startsWith("Pick a room"))
        assertEquals("Coins", list.getChildAt(2).findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    /**
     * Fetched without a cookie, as the same list the app shows.
     */
    private fun serverLeaders() = OtherPlayer.client.newCall(
        Request.Builder().url("https://${StandInServer.host}/api/game/gleaders").build()
    ).execute().use { JSONObject(it.body()!!.string()).getJSONArray("data") }

    @Test
    fun leaderBoardListsTheServersRows() {
        val lobby = Host.signIn(user("lead").username, "secret9")
        val leaders = open(lobby.get(), R.id.loLeaderBoard, LeadersActivity::class.java).get()
        val list = leaders.findViewById<ListView>(R.id.leaderListView)
        val rows = serverLeaders()
        // Both the count and at least one laid-out child are awaited before a row is read.
        Host.waitUntil("the leader rows") { list.adapter.count == rows.length() && list.childCount > 0 }
        val first = list.getChildAt(0)
        assertEquals("1", first.findViewById<TextView>(R.id.tvIndex).text.toString())
        assertEquals(rows.getJSONObject(0).getString("username"), first.findViewById<TextView>(R.id.tvUsername).text.toString())
        // Coins are compared through AppHelper.formatMoney, so the formats match.
        assertEquals(AppHelper.formatMoney(rows.getJSONObject(0).getDouble("amount")), first.findViewById<TextView>(R.id.tvCoin).text.toString())
    }

    @Test
    fun interstitialShowsAtMostOnceInTenMinutes() {
        val lobby = Host.signIn(user("inter").username, "secret9")
        val leaders = open(lobby.get(), R.id.loLeaderBoard, LeadersActivity::class.java)
        Host.waitUntil("the interstitial") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val first = ShadowDialog.getLatestDialog()
        first.dismiss()

        val now = System.currentTimeMillis() / 1000
        // 590 seconds ago is inside the 600-second gap, so no new dialog appears.
        App.storage.saveOptions(StorageManager.ADMOB_LAST_INTERSTITIAL_TIME, "${now - 590}")
        leaders.pause().resume()
        // Gives the resumed screen one wait turn in which an ad could show.
        Host.waitUntil("an ad turn") { true }
        assertSame(first, ShadowDialog.getLatestDialog())

        // 601 seconds ago is past the gap, so a new interstitial shows.
        App.storage.saveOptions(StorageManager.ADMOB_LAST_INTERSTITIAL_TIME, "${now - 601}")
        leaders.pause().resume()
        Host.waitUntil("a second interstitial") { ShadowDialog.getLatestDialog() !== first && ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * A selected notice marks a rewarded ad that is loaded and ready.
     */
    private fun rewardLoaded(main: Activity) =
        Host.waitUntil("the rewarded ad") { main.findViewById<LinearLayout>(R.id.loBanner_notif).isSelected }

    @Test
    fun rewardedAdCreditsCoinsThenWaitsFiveMinutes() {
        val main = Host.signIn(user("gap").username, "secret9").get()
        rewardLoaded(main)
        main.findViewById<View>(R.id.loBanners).performClick()
        // A shown ad credits 100 coins: 100,000 to 100,100.
        amountShown(main, "100,100")
        assertEquals("You have been rewarded with coins.", ShadowToast.getTextOfLatestToast())

        rewardLoaded(main) // the next ad loads on close, but waits for the gap
        main.findViewById<View>(R.id.loBanners).performClick()
        assertTrue(main.findViewById<LinearLayout>(R.id.loBanner_notif).isSelected) // showing would clear it at once

        // 301 seconds ago clears the 300-second gap, so this click shows the ad and credits
        // another 100.
        App.storage.saveOptions(StorageManager.ADMOB_LAST_REWARDED_TIME, "${System.currentTimeMillis() / 1000 - 301}")
        main.findViewById<View>(R.id.loBanners).performClick()
        amountShown(main, "100,200")
    }
}
