package com.beltevio.skypoker

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.beltevio.skypoker.activities.Gialogs.ViewDialog
import com.beltevio.skypoker.activities.Rooms.RoomsActivity
import com.beltevio.skypoker.activities.Tables.MySeatView
import com.beltevio.skypoker.activities.Tables.NineTableActivity
import com.beltevio.skypoker.libraries.GameBot
import com.beltevio.skypoker.support.Host
import com.beltevio.skypoker.support.OtherPlayer
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.helpers.ResourceHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 7 and 8: the rooms list and the nine-seat table, against the stand-in server and a second player. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TableJobsTest {
    /**
     * Action ids passed to OtherPlayer.play and compared with a message's action_id; the raise
     * test also expects 4 for a raise and 5 for all-in.
     */
    private val FOLD = 1
    private val CHECK = 2
    private val CALL = 3
    /**
     * Set by open() before any wait, so it holds the most recently opened table; it stays null in
     * tests that never open one.
     */
    private var table: NineTableActivity? = null
    /**
     * Every extra player, whether made by other() or added by hand, is listed here so tearDown
     * makes it leave.
     */
    private val others = ArrayList<OtherPlayer>()

    /**
     * Runs before each test so every test starts in development mode.
     */
    @Before
    fun setUp() = Host.devMode()

    @After
    fun tearDown() {
        // Extra players leave first, then the app's own table connection is closed.
        others.forEach { it.leave() }
        // The ?. chain skips this when no table was opened or the table has no bot.
        table?._Bot?.destroyConnection()
    }

    // ---- what a user does -----------------------------------------------------------------------

    private fun newName() = "t" + System.nanoTime() % 1000000

    /** Signs in a fresh user (or [name]) and opens the rooms list from the lobby. */
    private fun rooms(name: String = OtherPlayer(newName()).username): ActivityController<RoomsActivity> {
        // Every user signs in with the same password; only the name changes.
        val main = Host.signIn(name, "secret9").get()
        Host.click(main.window.decorView, R.id.loJustPlay)
        // The rooms controller is built with Host.nextStarted(RoomsActivity), the same pairing
        // open() uses for the table.
        val rooms = Host.start(RoomsActivity::class.java, Host.nextStarted(RoomsActivity::class.java))
        // Four children means all four rooms have arrived, matching the indexes 0 to 3 that open()
        // takes.
        Host.waitUntil("the rooms") { rooms.get().findViewById<GridView>(R.id.roomGridView).childCount == 4 }
        return rooms
    }

    /** Taps a room (0 Bronze 5000, 1 Silver 10000, 2 Gold 20000, 3 Platinum 50000) and opens its table. */
    private fun open(rooms: RoomsActivity, index: Int): NineTableActivity {
        rooms.findViewById<GridView>(R.id.roomGridView).getChildAt(index).performClick()
        // The table is stored in the field before any later step can fail, so tearDown still
        // reaches it.
        table = Host.start(NineTableActivity::class.java, Host.nextStarted(NineTableActivity::class.java)).get()
        return table!!
    }

    /**
     * This overload serves tests that only need a table: it uses a fresh user and waits for the
     * status text, which is filled only once the table has its first state.
     */
    private fun open(index: Int): NineTableActivity {
        val t = open(rooms().get(), index)
        Host.waitUntil("the seats") { t.findViewById<TextView>(R.id.status_text).text.isNotEmpty() }
        return t
    }

    /** Taps an empty seat, moves the buy-in bar to [steps] (or leaves it) and confirms. */
    private fun sit(t: NineTableActivity, seat: Int, steps: Int? = null) {
        // Tapping the avatar of an empty seat is what shows the buy-in dialog read next.
        seatView(t, seat).findViewById<View>(R.id.seat_item_avatar).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Each step adds 100 above the room's required balance; for example sit(t, 0, 1) in Gold
        // gives 20,000 + 100 = 20,100.
        steps?.let { dialog.findViewById<SeekBar>(R.id.sbUserBalance).progress = it }
        dialog.findViewById<View>(R.id.btn_yes).performClick()
        // The seat index alone is not enough here: a match state above state_observer is also
        // required, so the app counts as a player and not an onlooker.
        Host.waitUntil("sitting at $seat") { t._Bot.mySeatIndex == seat && t._Bot.myMatchStateId > GameBot.state_observer }
    }

    /** A second player in the room, seated unless [seat] is -1. */
    private fun other(roomId: Int, seat: Int = -1, buyIn: Double = 0.0): OtherPlayer =
        OtherPlayer(newName()).also { others.add(it); it.join(roomId); if (seat >= 0) it.sit(seat, buyIn) }

    /** Waits for the app's turn with [button] shown, the ground cards turned and the app's pause between actions. */
    private fun myTurn(t: NineTableActivity, button: Int) {
        // Four conditions must all hold: the turn is on the app's seat, no ground cards are still
        // waiting to turn, the button is visible, and more than 1,300 ms have passed since the
        // bot's last action.
        Host.waitUntil("my turn to tap ${t.resources.getResourceEntryName(button)}") {
            t._Bot.TurnToIndex == t._Bot.mySeatIndex && t._ground_cards_turn_around.isEmpty() &&
                t.findViewById<View>(button).visibility == View.VISIBLE &&
                System.currentTimeMillis() - t._bot_last_action_timemillis > 1300
        }
    }

    private fun tap(t: NineTableActivity, button: Int) {
        // Clicking before myTurn holds would press a button outside the app's turn.
        myTurn(t, button)
        t.findViewById<View>(button).performClick()
    }

    private fun otherActs(other: OtherPlayer, seat: Int, action: Int, money: Double = 0.0) {
        // Blocks until a next_player message names this seat, so the other player never acts out
        // of turn.
        other.next("game_play", "next_player") { it.getInt("curr_turn_index") == seat }
        other.play(action, money)
    }

    // ---- what the table shows -------------------------------------------------------------------

    private fun seatView(t: NineTableActivity, seat: Int) = t._Bot.getVisibleIndexedSeat(seat, t._Seats) as MySeatView

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Strips the thousands separators before parsing, so "25,000" becomes 25000.0.
     */
    private fun money(v: View, id: Int) = text(v, id).replace(",", "").toDouble()

    /**
     * Kept in deal order (three flop cards, then the turn, then the river), so index i matches
     * board[i] and flop entry i.
     */
    private val grounds = listOf(R.id.ground_card1, R.id.ground_card2, R.id.ground_card3, R.id.ground_card4, R.id.ground_card5)

    private fun shows(v: View, id: Int, card: String): Boolean {
        // Returns false while the image holds no bitmap drawable, such as before a card is dealt.
        val shown = (v.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap ?: return false
        // Bitmap.sameAs compares size, configuration and pixels, so the asset must be loaded at
        // the same 3x scale the table uses.
        return shown.sameAs(ResourceHelper.getBitmapFromAssetWithScale("images/cards/card_$card.png", v.context.assets, 3f, 3f))
    }

    // ---- the jobs -------------------------------------------------------------------------------

    @Test
    fun theRoomsListOpensATable() {
        val rooms = rooms()
        val grid = rooms.get().findViewById<GridView>(R.id.roomGridView)
        assertEquals("Bronze", text(grid.getChildAt(0), R.id.tvName))
        // The text shows the required balance, then the small and big blinds.
        assertEquals("5k - 50 / 100", text(grid.getChildAt(0), R.id.tvRoomRequired))
        assertEquals("50k - 500 / 1k", text(grid.getChildAt(3), R.id.tvRoomRequired))
        assertEquals("0 / 9", text(grid.getChildAt(1), R.id.tvRoomFillup))

        val t = open(rooms.get(), 1)
        // Grid index 1 carries room id 2; room ids run one above the grid index, which is why
        // other() gets ids and open() gets indexes.
        assertEquals(2, JSONObject(t.intent.getStringExtra(ArgumentPassKeys.ARG_JSON_OBJECT)!!).getInt("id"))
        Host.waitUntil("the empty room") { text(t.window.decorView, R.id.status_text) == "Waiting for more players." }
        // Opening a table without sitting leaves the app as an observer.
        assertEquals(GameBot.state_observer, t._Bot.myMatchStateId)
        val other = other(2, 4, 10000.0)
        Host.waitUntil("the other player seated") { text(seatView(t, 4), R.id.seat_item_name) == other.username }
        t.findViewById<View>(R.id.ivBackButton).performClick() // an observer leaves without being asked
        assertTrue(t.isFinishing)
        rooms.pause().resume() // back from the table the list is fetched again
        // The fill-up counts only the other player, because the app left the room.
        Host.waitUntil("the new fill-up") { text(grid.getChildAt(1), R.id.tvRoomFillup) == "1 / 9" }
    }

    @Test
    fun aSeatedPlayerPlaysAHandToItsEnd() {
        val t = open(0)
        sit(t, 2)
        val other = other(1, 5, 5000.0)
        val begin = other.next("game_play", "round_begin")
        // Seat 2 is the app's own seat.
        val first = if (begin.getInt("curr_turn_index") == 2) 2 else 5 // heads-up the dealer acts first
        val me = seatView(t, 2)
        val them = seatView(t, 5)
        // If the app acts first, it calls the big blind and the other player checks; otherwise the
        // other player calls and the app checks.
        if (first == 2) { tap(t, R.id.btn_betstate_call); otherActs(other, 5, CHECK) }
        else { other.play(CALL); tap(t, R.id.btn_betstate_check) }
        // Two big blinds of 100 make the pot 200.
        Host.waitUntil("the pot") { text(t.window.decorView, R.id.tv_ground_allpot) == "200" }

        val board = ArrayList<String>()
        // One pass each for the flop, turn and river, which fills board with 5 cards in order;
        // after the flop, the player who acted first before the flop acts second.
        repeat(3) {
            val cards = other.next("game_play", "round_ground_cards").getJSONArray("ground_cards")
            for (k in 0 until cards.length()) board.add(cards.getJSONObject(k).getString("card_name"))
            if (first == 2) { otherActs(other, 5, CHECK); tap(t, R.id.btn_betstate_check) }
            else { tap(t, R.id.btn_betstate_check); otherActs(other, 5, CHECK) }
        }
        val end = other.next("game_play", "round_end")
        val draw = end.getBoolean("is_winners_draw")
        Host.waitUntil("the winner") { text(t.window.decorView, R.id.tv_ground_description).isNotEmpty() }

        val hands = end.getJSONObject("players_cards")
        // players_cards is keyed by each match's id, which is looked up through gameMatchItems by
        // seat index given as a string.
        val mine = hands.getJSONArray(t._Bot.gameMatchItems.getJSONObject("2").getInt("id").toString())
        assertTrue(shows(me, R.id.seat_item_first_card, mine.getString(0)) && shows(me, R.id.seat_item_last_card, mine.getString(1)))
        val theirs = hands.getJSONArray(t._Bot.gameMatchItems.getJSONObject("5").getInt("id").toString())
        // Only the other player's first card is compared.
        assertTrue(shows(them, R.id.seat_item_first_card, theirs.getString(0)))
        grounds.forEachIndexed { i, id -> assertTrue("ground card ${i + 1}", shows(t.window.decorView, id, board[i])) }
        // The pot text still reads 200 after the hand ends.
        assertEquals("200", text(t.window.decorView, R.id.tv_ground_allpot))
        // The server's hand name uses underscores, while the screen shows spaces.
        val name = end.getJSONObject("winner_result").getString("name").replace('_', ' ')
        // A draw names the hand after "Draw is"; a win only checks the "Winner is " prefix.
        assertTrue(text(t.window.decorView, R.id.tv_ground_description).startsWith(if (draw) "Draw is $name" else "Winner is "))
        val winner = seatView(t, end.getJSONObject("winner_match").getInt("seat_index"))
        assertEquals(end.getJSONObject("winner_match").getDouble("user_balance"), money(winner, R.id.seat_item_balance), 0.0)
        // Each player bought in for 5,000, so the two balances must add up to 10,000 whoever wins.
        assertEquals(10000.0, money(me, R.id.seat_item_balance) + money(them, R.id.seat_item_balance), 0.0)
        assertFalse(t.isFinishing)
    }

    @Test
    fun chatSendsShowsBubblesAndTheList() {
        val t = open(0)
        sit(t, 3)
        val other = other(1, 7, 5000.0)
        // The app has registered seat 7 once its index flag turns true.
        Host.waitUntil("the other player") { t._Bot.gameMatchIndexes.getBoolean(7) }
        val et = t.findViewById<EditText>(R.id.etRoundChat)
        et.setText("x")
        et.onEditorAction(EditorInfo.IME_ACTION_SEND) // one character is not sent
        et.setText("hello table")
        et.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // The first chat the other player receives is "hello table", which shows the one-character
        // message was never sent.
        val sent = other.next("room_chat")
        assertEquals("hello table", sent.getString("message"))
        assertEquals(3, sent.getInt("seat_index"))
        other.chat("a".repeat(40))
        // A 40-character message shows only its first 30 characters in the bubble.
        Host.waitUntil("the bubbles") { text(seatView(t, 7), R.id.seat_item_chat) == "a".repeat(30) }
        assertEquals("hello table", text(seatView(t, 3), R.id.seat_item_chat))

        val list = t.findViewById<ListView>(R.id.chatListView)
        t.findViewById<View>(R.id.ivRoundChatListButton).performClick()
        // Two entries, because the one-character message never went out.
        Host.waitUntil("the chat list") { list.childCount == 2 }
        assertEquals(View.VISIBLE, t.findViewById<View>(R.id.loChatList).visibility)
        assertEquals("${other.username} : ", text(list.getChildAt(0), R.id.tvTitle)) // newest first
        // The list keeps the whole 40-character message that the bubble cut short.
        assertEquals("a".repeat(40), text(list.getChildAt(0), R.id.tvMessage))
        assertEquals("hello table", text(list.getChildAt(1), R.id.tvMessage))
        t.findViewById<View>(R.id.ivRoundChatListClose).performClick()
        other.chat("one more")
        Host.waitUntil("the bubble") { text(seatView(t, 7), R.id.seat_item_chat) == "one more" }
        t.findViewById<View>(R.id.ivRoundChatListButton).performClick()
        Host.waitUntil("the longer chat list") { list.childCount == 3 }
        // A message sent while the list was closed appears when it is opened again.
        assertEquals("one more", text(list.getChildAt(0), R.id.tvMessage))
        other.chat("while it is open")
        Host.waitUntil("the open list growing") { list.childCount == 4 }
        // While the list is open, it grows as messages arrive.
        assertEquals("while it is open", text(list.getChildAt(0), R.id.tvMessage))
    }

    @Test
    fun backAsksToConfirmThenLeavesTheSeat() {
        val t = open(0)
        sit(t, 4)
        // The other player sits nowhere; it is only there to receive the app's user_left message.
        val other = other(1)
        t.findViewById<View>(R.id.ivBackButton).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("Are you sure you want to leave the room?", text(dialog.window!!.decorView, R.id.tvDialogTitle))
        // Answering no keeps the app at the table.
        dialog.findViewById<View>(R.id.btn_no).performClick()
        assertFalse(t.isFinishing)
        t.findViewById<View>(R.id.ivBackButton).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_yes).performClick()
        assertTrue(t.isFinishing)
        // Leaving through the dialog gives up seat 4.
        assertEquals(4, other.next("user_left").getInt("seat_index"))
    }

    // ---- the rules they rest on -----------------------------------------------------------------

    @Test
    fun theBuyInDialogRunsFromTheRequiredBalanceToFiveTimesItOrTheWholeAmount() {
        val t = open(0)
        // Seat 6 at a Bronze table, whose required balance is 5,000.
        seatView(t, 6).findViewById<View>(R.id.seat_item_avatar).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val bar = dialog.findViewById<SeekBar>(R.id.sbUserBalance)
        assertEquals("5,000", text(dialog.window!!.decorView, R.id.txt_value))
        assertEquals(200, bar.max) // 100,000 coins are capped at 5 x 5,000: 200 steps of 100
        bar.progress = 1
        // One step adds 100: 5,000 + 1 x 100 = 5,100.
        assertEquals("5,100", text(dialog.window!!.decorView, R.id.txt_value))
        bar.progress = 200
        // The top step gives 5,000 + 200 x 100 = 25,000, which is five times the requirement.
        assertEquals("25,000", text(dialog.window!!.decorView, R.id.txt_value))
        dialog.findViewById<View>(R.id.btn_yes).performClick()
        Host.waitUntil("sitting with the top buy-in") { t._Bot.mySeatIndex == 6 }
        assertEquals("25,000", text(seatView(t, 6), R.id.seat_item_balance))
        // The number of dialogs shown so far; tapping while seated must not raise it.
        val shown = ShadowDialog.getShownDialogs().size
        seatView(t, 0).findViewById<View>(R.id.seat_item_avatar).performClick() // seated: no second buy-in
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        var picked = -1.0
        // Called directly with a requirement of 5,000 and a balance of 12,345; the listener
        // receives the chosen user_balance.
        ViewDialog.showSelUserBalanceDialog(t, 5000.0, 12345.0, object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean { picked = (any as JSONObject).getDouble("user_balance"); return true }
        })
        val small = ShadowDialog.getLatestDialog()
        val smallBar = small.findViewById<SeekBar>(R.id.sbUserBalance)
        // (12,345 - 5,000) / 100 = 73.45, so there are 73 steps.
        assertEquals(73, smallBar.max) // under five times: the amount itself, the last step takes the rest
        smallBar.progress = 72
        // Step 72 gives 5,000 + 72 x 100 = 12,200.
        assertEquals("12,200", text(small.window!!.decorView, R.id.txt_value))
        smallBar.progress = 73
        // The last step jumps to the whole 12,345 rather than 12,300.
        assertEquals("12,345", text(small.window!!.decorView, R.id.txt_value))
        small.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals(12345.0, picked, 0.0)
    }

    @Test
    fun theRaiseBarRunsFromTheMinimumRaiseToAllInAndTheButtonSaysSo() {
        val t = open(2) // Gold: 20,000, blinds 200 / 400; a fresh table deals first to its first seat
        sit(t, 0, 1) // 20,100
        val other = other(3, 8, 20000.0)
        // The app at seat 0 holds the small blind, so it posts 200 and has 19,900 behind.
        assertEquals(0, other.next("game_play", "round_begin").getInt("curr_smallb_index"))
        myTurn(t, R.id.btn_betstate_raise)
        val bar = t.findViewById<SeekBar>(R.id.sb_raise_range)
        val raise = { text(t.window.decorView, R.id.tvStateRaiseMoney) }
        val title = { text(t.window.decorView, R.id.tvStateRaiseTitle) }
        // 19,900 behind the small blind: the least raise is 600, then steps of 400, the last one adds the 100 left
        assertEquals(49, bar.max)
        // 600 + 48 x 400 = 19,800 at step 48; step 49 is the 19,900 all-in.
        assertEquals("600", raise())
        t.findViewById<View>(R.id.btn_raise_plus).performClick()
        assertEquals("1,000", raise())
        t.findViewById<View>(R.id.btn_raise_minus).performClick()
        t.findViewById<View>(R.id.btn_raise_minus).performClick()
        // Starting from step 1, two minus taps stop at step 0.
        assertEquals(0, bar.progress)
        bar.progress = 48
        assertEquals("19,800" to "Raise", raise() to title())
        t.findViewById<View>(R.id.btn_raise_plus).performClick()
        t.findViewById<View>(R.id.btn_raise_plus).performClick()
        // Two plus taps from step 48 stop at step 49, the bar's maximum.
        assertEquals("19,900" to "All-In", raise() to title())

        bar.progress = 1
        t.findViewById<View>(R.id.btn_betstate_raise).performClick()
        val raised = other.next("game_play", "action_manual") { it.getInt("seat_index") == 0 }
        // Step 1 is a raise to 1,000, and the server reports it as action 4 with 1,000 collected.
        assertEquals(4 to 1000.0, raised.getInt("action_id") to raised.getDouble("collect_money"))
        otherActs(other, 8, CALL)
        // The other player holds the big blind, so it acts first after the flop.
        otherActs(other, 8, CHECK)
        myTurn(t, R.id.btn_betstate_raise)
        bar.progress = bar.max
        // 20,100 - 1,000 = 19,100 is left, and the top step puts all of it in.
        assertEquals("19,100" to "All-In", raise() to title())
        t.findViewById<View>(R.id.btn_betstate_raise).performClick()
        val allIn = other.next("game_play", "action_manual") { it.getInt("seat_index") == 0 }
        assertEquals(5 to 0.0, allIn.getInt("action_id") to allIn.getDouble("user_balance"))
        otherActs(other, 8, FOLD)
        // The app gets back its 19,100 and wins the 2,000 pot: 21,100. The other player keeps
        // 20,000 - 1,000 = 19,000.
        Host.waitUntil("the pot won") { text(seatView(t, 0), R.id.seat_item_balance) == "21,100" }
        assertEquals("19,000", text(seatView(t, 8), R.id.seat_item_balance))
    }

    @Test
    fun seatsTurnSoMineIsShownFirstTheDealerMovesOnAndAPreselectedFoldWaitsForMyTurn() {
        // The other player is seated before the app opens the table.
        val other = other(4, 2, 50000.0)
        val t = open(3) // Platinum: 50,000, blinds 500 / 1,000
        val shown = { id: Int -> text(t.findViewById<MySeatView>(id), R.id.seat_item_name) }
        // While the app only watches, seat 2 is drawn in the seat_bb view, where it stands
        // unrotated.
        assertEquals(other.username, shown(R.id.seat_bb)) // an observer sees seat 2 where it is
        sit(t, 6)
        val mine = t.findViewById<MySeatView>(R.id.seat_btn)
        // Once the app sits at seat 6, the seats turn so the app's seat is drawn in seat_btn.
        val theirs = t.findViewById<MySeatView>(R.id.seat_utg2) // from seat 6, seat 2 is shown 5 places on
        assertEquals(t._Bot.myUserInfo.getString("username"), shown(R.id.seat_btn))
        assertEquals(other.username, shown(R.id.seat_utg2))
        // The seat_bb view is now empty and hides its name.
        assertEquals(View.GONE, t.findViewById<MySeatView>(R.id.seat_bb).findViewById<View>(R.id.seat_item_name).visibility)

        assertEquals("a fresh table deals first to its first seat", 2, other.next("game_play", "round_begin").getInt("curr_dealer_index"))
        // The other player's seat is both dealer and on turn, and the fold button is already
        // visible to the app.
        Host.waitUntil("the dealer's turn") { theirs.seatIsDealer && theirs.seatIsTurnOn && t.findViewById<View>(R.id.btn_betstate_fold).isShown }
        assertFalse(mine.seatIsDealer)
        t.findViewById<View>(R.id.btn_betstate_fold).performClick() // not my turn: only selected
        assertTrue(t.findViewById<View>(R.id.ivStateFold).isSelected)
        Host.waitUntil("the app's pause between actions") { System.currentTimeMillis() - t._bot_last_action_timemillis > 1300 }
        // The other player calls; when the turn reaches the app, its preselected fold goes out.
        other.play(CALL)
        Host.waitUntil("my fold") { text(mine, R.id.seat_item_action) == "Fold" }
        assertEquals(FOLD, other.next("game_play", "action_manual") { it.getInt("seat_index") == 6 }.getInt("action_id"))
        assertEquals(2, mine.seatActionFaceState)

        assertEquals(6, other.next("game_play", "round_begin").getInt("curr_dealer_index"))
        // In the next hand, the dealer button has moved to the app's seat 6.
        Host.waitUntil("the dealer button moved") { mine.seatIsDealer && mine.seatIsTurnOn && !theirs.seatIsDealer }
    }

    @Test
    fun aTableOpenedDuringAHandShowsItsPotBoardDealerAndTurn() {
        val a = other(2, 0, 10000.0)
        val b = other(2, 8, 10000.0)
        val dealer = a.next("game_play", "round_begin").getInt("curr_dealer_index")
        // Heads-up, the dealer acts first before the flop, so first is the dealer.
        val (first, second) = if (dealer == 0) a to b else b to a
        first.play(CALL)
        // second waits for its turn before checking.
        second.next("game_play", "next_player")
        second.play(CHECK)
        val flop = a.next("game_play", "round_ground_cards").getJSONArray("ground_cards")
        val turn = a.next("game_play", "next_player").getInt("curr_turn_index")

        val t = open(1) // Silver: blinds 100 / 200
        // The table is opened after the flop, so the first three ground views must show those
        // cards.
        Host.waitUntil("the flop") { (0..2).all { shows(t.window.decorView, grounds[it], flop.getJSONObject(it).getString("card_name")) } }
        // Two big blinds of 200 make the pot 400.
        assertEquals("400", text(t.window.decorView, R.id.tv_ground_allpot))
        assertTrue(seatView(t, dealer).seatIsDealer && seatView(t, turn).seatIsTurnOn)
        // Seat 0 put in 200 whichever player was dealer, so it shows 10,000 - 200.
        assertEquals("9,800", text(seatView(t, 0), R.id.seat_item_balance))

        // A round passed with no dealer set (-1) walks each seat once and marks none.
        GameBot::class.java.getDeclaredMethod("onGamePlay", JSONObject::class.java).apply { isAccessible = true }.invoke(t._Bot,
            JSONObject("""{"gmethod":"round_passed","counter":1,"round_state":2,"curr_dealer_index":-1,"curr_smallb_index":-1,
                "curr_bigb_index":-1,"curr_turn_index":-1,"rah_list":[],"ground_cards":[]}"""))
        // After the round passes with no dealer set, the old dealer's seat no longer shows the
        // dealer mark.
        assertFalse(seatView(t, dealer).seatIsDealer)
    }

    @Test
    fun aRefusedMatchClosesTheTableWithItsToast() {
        // Listed in others so tearDown makes this user leave.
        val me = OtherPlayer(newName()).also { others.add(it) }
        val rooms = rooms(me.username).get()
        // The cookies are saved here so they can be put back for the second case.
        val session = App.LocalCookieStore.cookies
        App.LocalCookieStore.clear() // a session the server does not know: state -1
        // Grid index 1 opens room id 2.
        val unknown = open(rooms, 1)
        Host.waitUntil("the first refusal") { unknown.isFinishing }
        assertEquals("Could not create the match. Please try again.", ShadowToast.getTextOfLatestToast())

        session.forEach { App.LocalCookieStore.addCookie(it) }
        me.join(2) // the same user already in the room on another socket: state 0
        // room id 2, the room the user already joined on its other connection.
        val twice = open(rooms, 1)
        Host.waitUntil("the second refusal") { twice.isFinishing }
        assertEquals("You are already in this room.", ShadowToast.getTextOfLatestToast())
    }
}
