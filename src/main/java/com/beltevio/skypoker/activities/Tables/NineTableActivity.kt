/*
 * Drives a nine-seat poker table screen from events a GameBot connection delivers, and sends the
 * local player's seat choice, bets and chat back through it. onCreate parses the room JSON from
 * the intent and builds the seat views. After the first layout pass it positions them, registers
 * the bot listeners and only then opens the connection. Play events are dispatched by their
 * gmethod in _route_GamePlay, which updates the bot's per-seat roundActionHistory and
 * gameMatchItems and then repaints seats, pot and bet buttons. Ground-card reveals and the winner
 * banner run on two Handlers that _exitFromRoom cancels before closing the connection.
 */
package com.beltevio.skypoker.activities.Tables

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.beltevio.skypoker.App
import com.beltevio.skypoker.AppKeys
import com.beltevio.skypoker.R
import com.beltevio.skypoker.activities.Gialogs.ViewDialog
import com.beltevio.skypoker.components.MyStrokeTextView
import com.beltevio.skypoker.libraries.GameBot
import com.beltevio.skypoker.libraries.GameHelper
import com.beltevio.skypoker.libraries.managers.StorageManager
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.helpers.AppHelper
import com.beltevio.system.helpers.ResourceHelper

import org.json.JSONArray
import org.json.JSONObject

class NineTableActivity : AppCompatActivity() {
    /**
     * Both maps come from the shared App.bag at construction. _game_actions is looked up by action
     * name: the bet buttons pass their visible title text, and "Fold" is read directly.
     * _game_actions_byid maps an action id, as a string key, back to that name for labels and
     * sound files. The casts throw if the bag entry is missing or is not a JSONObject.
     */
    var _game_actions = App.bag.getData(AppKeys.k_game_action) as JSONObject
    var _game_actions_byid = App.bag.getData(AppKeys.k_game_action_byid) as JSONObject

    /**
     * _Bot holds the connection and the per-seat state that every handler here reads and writes:
     * gameMatchItems, gameMatchIndexes, gameMatchPlayers, roundActionHistory and the dealer, blind
     * and turn indexes.
     */
    var _Bot = GameBot()
    /**
     * Set at construction time, so the throttle in _sendGameAction also drops an action sent
     * within 1250 ms of the activity being created.
     */
    var _bot_last_action_timemillis = System.currentTimeMillis()

    /**
     * Stays null until onCreate parses the intent extras. onCreate leaves the screen at once if it
     * is still null, and later code dereferences it with !! on that basis.
     */
    var _RoomInfo: JSONObject? = null
    var _smallBlind = 0.0
    var _bigBlind = 0.0
    var _required_balance = 0.0
    /**
     * Chosen from the jackpot option by required_balance divided by 1000 and truncated, so a
     * required balance of 2500 reads the array under key "2". getJSONArray throws if that key is
     * absent.
     */
    var _jackpot_list: JSONArray? = null

    /**
     * Filled in a fixed order by initGameComponents. The bot's getVisibleIndexedSeat receives this
     * list together with a seat index and returns the view to paint.
     */
    var _Seats = ArrayList<MySeatView>()
    /**
     * _Round_Is_Began gates _sendGameAction and the observer path of action_manual. _Round_Is_End
     * is set true at the end of round_end and reset by round_begin, round_passed and the waiting
     * reset.
     */
    var _Round_Is_Began = false
    var _Round_Is_End = false
    /**
     * Queue of ground cards, each a JSONObject with card_index and card_name, drained from the
     * front by runnableAroundGroundCardsMulti. While anything is still queued, _sendGameAction
     * ignores the player's bet taps.
     */
    var _ground_cards_turn_around = ArrayList<JSONObject>()
    /**
     * Highest card index revealed so far, 0 to 5. _clear_game_ground_layout resets it, and the
     * winner runnable names the winning hand only once it has reached 5.
     */
    var _ground_cards_turned_count = 0
    /**
     * -1 means unset. _let_show_ground_cards sets it from the first data carrying a ground0,
     * ground3 or ground4 flag, round_end uses it to pick the winner delay, and the winner runnable
     * resets it.
     */
    var _ground_for_allin_level = -1
    /**
     * Makes round_end schedule the winner banner at most once per round; round_begin and an
     * in-progress round_passed clear it.
     */
    var _Round_Winner_Is_Showed = false
    /**
     * Positional arguments for runnableWinnerSingleton, written in round_end as seat index, seat
     * view, first_winner, draw flag, hand name, revealed-player count and kicker flag. The
     * runnable reads them by position with casts, so both places must keep the same order.
     */
    var _round_winner_turn_around = ArrayList<Any>()
    /**
     * Newest message first; each entry is the sender name and the message joined by the literal
     * separator <:::>.
     */
    var _chat_list = ArrayList<String>()

    /**
     * _betCallBlind is what the local player must add to call, and _betCallBlind_ToRaise is the
     * minimum raise total. _betCallBlind_ToRaiseAdded is the remainder below one big blind that
     * the raise slider adds as its last step. _makeGameStatus_ForMyBalance recomputes all three.
     */
    var _betCallBlind = 0.0
    var _betCallBlind_ToRaise = 0.0
    var _betCallBlind_ToRaiseAdded = 0.0
    /**
     * Amounts captured when the player preselects Call or Raise. _clickSelected_IvStateButtons
     * fires the preselection on the player's turn only while the current amount still equals the
     * captured one.
     */
    var _state_call_money = 0.0
    var _state_raise_money = 0.0

    /**
     * Loaded in onCreate before initGameComponents, which passes the two seat drawables on with
     * !!.
     */
    private var png_seatDrawable: Drawable? = null
    private var png_avatarDrawable: Drawable? = null
    private var betstate_button_ic_light: Drawable? = null
    private var betstate_button_ic_green: Drawable? = null

    /**
     * Assigned only inside admobInit after its time gate passes. The ad listener and
     * loadInterstitialAd both read it, so neither may run before that assignment.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    private var sysNavHider: SystemUiVisibilityHider? = null

    /**
     * Created with the no-argument Handler constructor during activity construction, so its posts
     * run on the main thread's looper and may touch views.
     */
    private val handlerWinnerSingleton = Handler()
    /**
     * Shows the round result after the delay chosen in round_end. A draw clears the winner mark
     * and names the drawn hand. Otherwise the seat's winner mark follows first_winner, and when
     * that is false no text or sound changes.
     */
    var runnableWinnerSingleton = object : Runnable {
        override fun run() {
            _ground_for_allin_level = -1

            val winnerSeatIndex = _round_winner_turn_around[0] as Int
            val winnerSeatView = _round_winner_turn_around[1] as MySeatView
            val firstWinner = _round_winner_turn_around[2] as Boolean
            val winnerIsDrawn = _round_winner_turn_around[3] as Boolean
            val matchName = _round_winner_turn_around[4] as String
            val playerCount = _round_winner_turn_around[5] as Int
            val highCard = _round_winner_turn_around[6] as Boolean

            if (winnerIsDrawn) {
                winnerSeatView.seatIsWinner = false
                val tv = findViewById<MyStrokeTextView>(R.id.tv_ground_description)
                tv.text = "Draw is $matchName"

                App.sounds.playSoundOnce("uwin.mp3")
            } else {
                winnerSeatView.seatIsWinner = firstWinner

                if (winnerSeatView.seatIsWinner) {
                    // The hand name appears only once all five ground cards are face up and at
                    // least two players showed cards. With playerCount 1, or a round that ended
                    // after three ground cards, the description is cleared instead.
                    if (_ground_cards_turned_count >= 5) {
                        if (playerCount >= 2) {
                            var appendString = ""
                            // When the result's bykicker flag is set, the fixed "+ high card" text
                            // replaces the hand name.
                            if (highCard) {
                                appendString = "+ high card"
                            } else {
                                appendString = matchName
                            }
                            val tv = findViewById<MyStrokeTextView>(R.id.tv_ground_description)
                            tv.text = "Winner is $appendString"
                        } else {
                            val tv = findViewById<MyStrokeTextView>(R.id.tv_ground_description)
                            tv.text = ""
                        }
                    } else {
                        val tv = findViewById<MyStrokeTextView>(R.id.tv_ground_description)
                        tv.text = ""
                    }

                    // <sound for winner>
                    if (_Bot.mySeatIndex == winnerSeatIndex) {
                        App.sounds.playSoundOnce("iwin.mp3")
                    } else {
                        App.sounds.playSoundOnce("uwin.mp3")
                    }
                }
            }
        }
    }

    var handlerAroundGroundCardsMulti = Handler()
    /**
     * Reveals queued ground cards one per run, 300 ms apart, and pauses 1000 ms before showing
     * card 4 or 5. The first time it meets such a card, it leaves the card at the head of the
     * queue and saves its index. The next run sees card_index_saved above 0, reveals the card and
     * resets the index. Cards 1 to 5 queued with the initial 50 ms post appear at about 50, 350,
     * 650, 1950 and 3250 ms. The run at 3550 ms finds the queue empty and stops.
     */
    var runnableAroundGroundCardsMulti = object : Runnable {
        private var card_index_saved = 0

        override fun run() {
            // An empty queue ends the chain without reposting; _let_show_ground_cards starts a new
            // chain when it queues cards into an empty list.
            if (_ground_cards_turn_around.size > 0) {
                val cardItem = _ground_cards_turn_around[0]

                val card_index = cardItem.getInt("card_index")
                val card_name = cardItem.getString("card_name")

                if (card_index >= 4 && card_index_saved <= 0){
                    card_index_saved = card_index
                    restart(1000)
                } else {
                    card_index_saved = 0

                    // Removing the card before drawing it means the queue size seen by
                    // _sendGameAction and _let_show_ground_cards counts only cards not yet shown.
                    _ground_cards_turn_around.removeAt(0)
                    _change_for_ground_cards_turn(card_index, card_name)
                    restart(300)
                }
            }
        }

        private fun restart(delay: Long) {
            handlerAroundGroundCardsMulti.postDelayed(this, delay)
        }
    }

    /**
     * Seat views fire this with their seat index as an Int; the cast throws for any other payload.
     */
    val OnClickToSeatEvent = object: OnFireEventListener {
        override fun onFire(v: View?, any: Any?): Boolean {
            val ndx = any as Int
            this@NineTableActivity._clickSeat_ToGameStateWaiting(ndx)
            return false
        }
    }

    /**
     * Seat views report the remaining countdown seconds here. At 4 the warning sound starts, but
     * only when the turn belongs to the local player; at 0 or below it is stopped. A null payload
     * is ignored.
     */
    val OnTurnTimeIsOverEvent = object: OnFireEventListener {
        override fun onFire(v: View?, any: Any?): Boolean {
            if (any != null) {
                val timeRest = any as Int
                if (timeRest == 4) {
                    if (_Bot.mySeatIndex == _Bot.TurnToIndex) {
                        // <sound for starting time is over>
                        App.sounds.playSoundOnce("ending.mp3")
                    }
                } else if (timeRest <= 0) {
                    // <sound for time is over> cancels
                    App.sounds.stopSoundOnce("ending.mp3")
                }
            }
            return false
        }
    }

    /**
     * Initializes ads and requests an interstitial unless the stored time of the last one is at
     * most 600 seconds old. With a stored 1000 and a clock of 1500 seconds, 500 elapsed seconds
     * skip the whole setup; at 1700, 700 seconds let it run. An empty stored value never skips.
     * onResume calls this each time, so the gate is checked again on every resume.
     */
    fun admobInit() {
        val last_interstitial_received_at = App.storage.loadOptions(StorageManager.ADMOB_LAST_INTERSTITIAL_TIME)

        val currentTime_secondsunit = System.currentTimeMillis() / 1000
        // The fallback to the current time only keeps the subtraction valid; the empty case is let
        // through by the length test below.
        val last_interstitial_secondsunit = if (last_interstitial_received_at.length > 0) last_interstitial_received_at.toLong() else currentTime_secondsunit

        val earlier_seconds = currentTime_secondsunit - last_interstitial_secondsunit

        if (last_interstitial_received_at.length > 0 && earlier_seconds <= 600) {
            return
        }

        MobileAds.initialize(this@NineTableActivity, OnInitializationCompleteListener { })

        // DEVICE ID
        val testDeviceRequestIds = resources.getString(R.string.admob_test_device_id)
        // Registers the configured test device id, upper-cased, next to the fixed entry, so
        // requests from those devices are treated as test requests.
        val requestConfiguration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf("TEST_DEVICE_ID_PLACEHOLDER", testDeviceRequestIds.toUpperCase())).build()
        MobileAds.setRequestConfiguration(requestConfiguration)

        mInterstitialAd = InterstitialAd(this@NineTableActivity)
        mInterstitialAd.adUnitId = getString(R.string.admob_main_interstitial_unit_id)
        // Shows the interstitial as soon as it finishes loading, so a successful request on resume
        // puts the ad over the table straight away.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                }
            }//onAdLoaded
        }//admobListener
        loadInterstitialAd()
    }//admobInit

    /**
     * Starts a request only when the ad is neither loading nor already loaded, so repeated calls
     * do not stack requests.
     */
    fun loadInterstitialAd() {
        var adRequest: AdRequest
        if (!mInterstitialAd.isLoading) {
            if (!mInterstitialAd.isLoaded) {
                adRequest = AdRequest.Builder().build()
                mInterstitialAd.loadAd(adRequest)
            }
        }
    }

    /**
     * The fullscreen, keep-screen-on and no-title window settings come first, because
     * requestWindowFeature has to precede setContentView. The game itself starts only after the
     * views have been measured.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_table_nine)

        // Picks one of four floor images at random, 1 to 4 inclusive, while the table image is
        // fixed; use closes each asset stream once the drawable is created.
        val bg_random = (1..4).random()
        var layout = findViewById<LinearLayout>(R.id.activity_layout)
        layout.setBackground( assets.open("images/floor" + bg_random + ".png").use { Drawable.createFromStream(it, null) } );
        var imageView = findViewById<ImageView>(R.id.gametable_background)
        imageView.setBackground( assets.open("images/table" + 1 + ".png").use { Drawable.createFromStream(it, null) } );


        png_seatDrawable = ResourcesCompat.getDrawable(this@NineTableActivity.getResources(), R.mipmap.empty_seat, null)
        png_avatarDrawable = ResourcesCompat.getDrawable(this@NineTableActivity.getResources(), R.mipmap.default_avatar, null)
        betstate_button_ic_light = ResourcesCompat.getDrawable(this@NineTableActivity.getResources(), R.drawable.selector_betstate_button_ic_light, null)
        betstate_button_ic_green = ResourcesCompat.getDrawable(this@NineTableActivity.getResources(), R.drawable.selector_betstate_button_ic_green, null)

        val ivBackButton = findViewById<ImageView>(R.id.ivBackButton)
        ivBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@NineTableActivity.onBackPressed()
            }
        })

        // The room arrives as a JSON string under ARG_JSON_OBJECT, and !! throws if extras exist
        // without it. small_blind, big_blind and required_balance are required keys; getDouble
        // throws if any is missing.
        val extras = intent.getExtras()
        if (extras != null) {
            val json_obj_string = extras.getString(ArgumentPassKeys.ARG_JSON_OBJECT)
            this@NineTableActivity._RoomInfo = JSONObject(json_obj_string!!)

            this@NineTableActivity._smallBlind = this@NineTableActivity._RoomInfo!!.getDouble("small_blind")
            this@NineTableActivity._bigBlind = this@NineTableActivity._RoomInfo!!.getDouble("big_blind")
            this@NineTableActivity._required_balance = this@NineTableActivity._RoomInfo!!.getDouble("required_balance")
            val jackpot_key = (this@NineTableActivity._required_balance / 1000.0).toInt()

            val jackpot_object = App.bag.getData(AppKeys.k_game_option_jackpot_list) as JSONObject
            this@NineTableActivity._jackpot_list = jackpot_object.getJSONArray(jackpot_key.toString())
        }

        // Without extras there is no room and no connection yet, so the super implementation is
        // called directly, skipping the leave-confirmation dialog of onBackPressed.
        if (this@NineTableActivity._RoomInfo == null) {
            super.onBackPressed()
            return
        }

        val gametableLayout = findViewById<FrameLayout>(R.id.gametable_layout)
        // Listeners, seat indexes and button wiring need no measured sizes, so they run
        // immediately.
        this@NineTableActivity.initGameComponents(gametableLayout)

        // Posting defers the rest until after the first layout pass, when layoutGameComponents can
        // read real widths and heights. The bot listeners are registered before createConnection,
        // so they are in place before the connection exists.
        gametableLayout.post(object : Runnable {
            override fun run() {
                gametableLayout.postInvalidate()
                this@NineTableActivity.layoutGameComponents()

                this@NineTableActivity._clear_game_ground_layout()
                this@NineTableActivity._clear_game_status_layout()

                this@NineTableActivity.setBotListeners()

                this@NineTableActivity._Bot.createConnection(this@NineTableActivity, this@NineTableActivity._RoomInfo!!)
            }
        })

        // <--- Sound Option for every useage
        App.sounds.letOptions()

        // The hider runs here and again on each touch through onTouchEvent.
        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider!!.run()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()
        admobInit()
    }

    /**
     * A player whose state is above observer must confirm leaving. The dialog reports the choice
     * in a JSONObject with a boolean confirm key. Observers leave at once.
     */
    override fun onBackPressed() {
        if (_Bot.myMatchStateId > GameBot.state_observer) {
            ViewDialog.showExitFromRoomDialog(this@NineTableActivity, getString(R.string.msg_are_you_sure_left_room), getString(R.string._empty),
                object : OnFireEventListener {
                    override fun onFire(v: View?, any: Any?): Boolean {
                        val status = any as JSONObject
                        if (status.getBoolean("confirm")) {
                            this@NineTableActivity._exitFromRoom()
                        }
                        return true
                    }
                })
        } else {
            this@NineTableActivity._exitFromRoom()
        }
    }

    /**
     * Pending winner and ground-card runnables are removed so they cannot update views after
     * leaving, and the turn-warning sound stops before the connection closes. It ends with
     * super.onBackPressed, bypassing this class's override, so no second dialog appears. The bot
     * error listeners also end here.
     */
    private fun _exitFromRoom() {
        this@NineTableActivity.handlerWinnerSingleton.removeCallbacks(this@NineTableActivity.runnableWinnerSingleton)
        this@NineTableActivity.handlerAroundGroundCardsMulti.removeCallbacks(this@NineTableActivity.runnableAroundGroundCardsMulti)
        App.sounds.stopSoundOnce("ending.mp3")

        _Bot.destroyConnection()
        super.onBackPressed()
    }

    /**
     * Sends the logged user's id and username with the message; incoming chats come back through
     * onRoomChatFired.
     */
    private fun _sendGameChat(msg: String) {
        val chat = JSONObject()
        val id = App.getLoggedUser().getInt("id")
        val name = App.getLoggedUser().getString("username")
        chat.put("id", id)
        chat.put("name", name)
        chat.put("message", msg)
        _Bot.sendRoomChat(chat)
    }

    /**
     * Bet taps are dropped while ground cards are still being revealed.
     */
    private fun _sendGameAction(action_name: String, action_money: Double) {
        if (_ground_cards_turn_around.size > 0) {
            return
        }

        // anti clicking fast
        val currTime = System.currentTimeMillis()
        // The timestamp is updated before the turn checks below, so any tap that passes the
        // throttle starts a new 1250 ms window, even if it is not sent. Taps at 0, 1000 and 1300
        // ms send at most the first and the last. Math.abs also covers a clock that moved
        // backwards.
        if (Math.abs(currTime - _bot_last_action_timemillis) < 1250) {
            return
        }
        _bot_last_action_timemillis = System.currentTimeMillis()

        // Sends only while a round is running, the local player is playing, and the turn index
        // equals the local seat. action_name is the visible button title, which must be a key of
        // _game_actions because getInt throws otherwise.
        if (_Round_Is_Began && _is_if_iam_playing() && _Bot.TurnToIndex >= 0 && _Bot.mySeatIndex >= 0 && _Bot.TurnToIndex == _Bot.mySeatIndex) {
            val action_id = _game_actions.getInt(action_name)
            val playjson = JSONObject()
            playjson.put("action_id", action_id)
            playjson.put("money", action_money)
            _Bot.sendGamePlay(playjson)
        }
    }


    /**
     * Dispatches one play event by its gmethod string; values not listed are ignored.
     */
    private fun _route_GamePlay(data: JSONObject) {
        val gmethod = data.getString("gmethod")

        when (gmethod) {
            "round_user_cards" -> {
                // Hand cards are drawn only for a client that is seated and playing. The card face
                // shows only for the local seat, and receiving a card marks the round as begun.
                if (this@NineTableActivity._is_if_iam_playing() == false) {
                    return
                }
                val seat_index     = data.getInt("seat_index");
                val card_index      = data.getInt("card_index");
                val card_name       = data.getString("card_name");

                val mySeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(seat_index, this@NineTableActivity._Seats)
                (mySeatView as MySeatView).setPlayerHandCards(card_index, card_name, this@NineTableActivity._Bot.mySeatIndex == seat_index)

                if (this@NineTableActivity._Bot.mySeatIndex == seat_index) {
                    // <sound for your card found>
                    App.sounds.playSoundOnce("cardp.mp3")
                }

                this@NineTableActivity._Round_Is_Began = true
            }
            "round_begin" -> {
                // Skipped when the round is already flagged begun, which includes the case where
                // this client's hand cards arrived first. A client that is not playing sets the
                // flag here. The per-round state is then wiped: history zeroed, ground and bet
                // buttons cleared.
                if (this@NineTableActivity._Round_Is_Began == true) {
                    return
                }
                if (this@NineTableActivity._Bot.myMatchStateId != GameBot.state_playing) {
                    this@NineTableActivity._Round_Is_Began = true
                }
                this@NineTableActivity._Round_Is_End = false
                this@NineTableActivity._Round_Winner_Is_Showed = false

                this@NineTableActivity._make_for_round_history_list()
                this@NineTableActivity._clear_game_ground_layout()
                this@NineTableActivity._clear_game_status_layout()

                val room_id     = this@NineTableActivity._RoomInfo!!.getInt("id")
                val counter     = data.optInt("counter")

                val tvRoundInfo   = findViewById<TextView>(R.id.tvRoundInfo)
                // Shows room id and round counter as "id/counter"; a missing counter reads as 0.
                tvRoundInfo.text = room_id.toString() + "/" + counter.toString()


                // Each listed seat whose match entry is found goes to changeMyIndexStateFrom. A
                // seat still waiting is marked playing locally first.
                val changedIndexes = data.getJSONArray("changed_indexes")
                if (changedIndexes.length() > 0) {
                    for (i in 0..changedIndexes.length() - 1) {
                        val indexedItem = changedIndexes.get(i)
                        val newGameMatch = this@NineTableActivity._Bot.gameMatchItems.optJSONObject(indexedItem.toString())
                        if (newGameMatch != null) {
                            if (newGameMatch.getInt("state_id") == GameBot.state_waiting) {
                                newGameMatch.put("state_id", GameBot.state_playing)
                            }
                            this@NineTableActivity._Bot.changeMyIndexStateFrom(newGameMatch)
                        }
                    }
                }

                this@NineTableActivity._Bot.DealerToIndex   = data.getInt("curr_dealer_index")
                this@NineTableActivity._Bot.SmallBlindIndex = data.getInt("curr_smallb_index")
                this@NineTableActivity._Bot.BigBlindIndex   = data.getInt("curr_bigb_index")
                this@NineTableActivity._Bot.TurnToIndex     = data.getInt("curr_turn_index")


                // Balances of the small- and big-blind seats after posting, and the action ids
                // recorded for those posts.
                var nextUserBalance_SB = data.getDouble("user_balance_s")
                var sb_action_id = data.getInt("action_id_s")
                var nextUserBalance_BB = data.getDouble("user_balance_b")
                var bb_action_id = data.getInt("action_id_b")

                var capacity = this@NineTableActivity._Bot.myRoomInfo.getInt("capacity")

                var element_id = 0

                // make round_history one by one: For each seats;
                var BigBlindValue = this@NineTableActivity._Bot.myRoomInfo.getDouble("big_blind")
                val SmallBlindValue = this@NineTableActivity._Bot.myRoomInfo.getDouble("small_blind")
                // Resets every seat's history entry, then records the posted blind for the two
                // blind seats, using the same value for action, collected and round money. With
                // capacity 9, blinds 10/20, small blind at seat 1 and big blind at seat 2, entries
                // 1 and 2 hold 10 and 20 and the rest 0, so the pot shown afterwards is 30. Each
                // seat's hand cards are cleared too.
                while (element_id < capacity) {

                    val actRoundItem = this@NineTableActivity._Bot.roundActionHistory.get(element_id)

                    actRoundItem.actionId = 0
                    var newBlindValue = 0.0
                    if (this@NineTableActivity._Bot.SmallBlindIndex == element_id) {
                        actRoundItem.actionId = sb_action_id
                        newBlindValue = SmallBlindValue
                    }
                    else if (this@NineTableActivity._Bot.BigBlindIndex == element_id) {
                        actRoundItem.actionId = bb_action_id
                        newBlindValue = BigBlindValue
                    }

                    actRoundItem.actionMoney    = newBlindValue
                    actRoundItem.collectMoney   = actRoundItem.actionMoney
                    actRoundItem.roundMoney     = actRoundItem.actionMoney

                    this@NineTableActivity._Bot.roundActionHistory.set(element_id, actRoundItem)

                    val oSeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(element_id, this@NineTableActivity._Seats)
                    (oSeatView as MySeatView).setPlayerHandCards(-1, "", false)

                    if (element_id == capacity - 1) {
                        break
                    }
                    ++element_id
                }



                // Order matters here. Blind balances go into the seats and match entries first,
                // then the pot is summed from round money. The local bet buttons then use the
                // opening-blind rules, and the seat states are refreshed last.
                this@NineTableActivity._prepare_allseat_property_for_begin(nextUserBalance_SB, nextUserBalance_BB)
                this@NineTableActivity._change_for_ground_allpot()
                this@NineTableActivity._makeGameStatus_ForMyBalance(true)
                this@NineTableActivity._makeSeat_ForGameStates()
            }
            "round_ground_cards" -> {
                _let_show_ground_cards(data)
            }
            "round_end" -> {
                // Clears the running flag and the highlight of the seat whose turn it was.
                this@NineTableActivity._Round_Is_Began = false

                // Turn time out finishing
                this@NineTableActivity._Bot.PrevTurnToIndex = this@NineTableActivity._Bot.TurnToIndex
                if (this@NineTableActivity._Bot.PrevTurnToIndex > -1) {
                    val oSeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(this@NineTableActivity._Bot.PrevTurnToIndex, this@NineTableActivity._Seats)
                    (oSeatView as MySeatView).seatIsTurnOn = false
                }

                // players_cards is keyed by match id as a string. Each active playing seat with
                // cards there has them shown face up with 1-based indexes and is counted in
                // active_number, which the winner runnable uses.
                val _players_cards = data.getJSONObject("players_cards")

                var active_number = 0

                for (ndx in 0..this@NineTableActivity._Bot.gameMatchIndexes.length()-1) {
                    val active = this@NineTableActivity._Bot.gameMatchIndexes.getBoolean(ndx)

                    val oGameMatch = this@NineTableActivity._Bot.gameMatchItems.optJSONObject(ndx.toString())

                    if (active && oGameMatch != null && oGameMatch.getInt("state_id") == GameBot.state_playing) {
                        val playerHandCards = _players_cards.optJSONArray(oGameMatch.getInt("id").toString())
                        if (playerHandCards != null && playerHandCards.length() > 0) {
                            ++active_number
                            for (id in 0..playerHandCards.length() - 1) {
                                val cardIndex = id + 1
                                val _cardName = playerHandCards.getString(id)

                                val sit_index = oGameMatch.getInt("seat_index")
                                val oSeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(sit_index, this@NineTableActivity._Seats)
                                (oSeatView as MySeatView).setPlayerHandCards(cardIndex, _cardName, true)
                            }
                        }
                    }
                }

                val first_winner = data.getBoolean("first_winner")

                val _winner_match = data.getJSONObject("winner_match")

                val _winner_result = data.getJSONObject("winner_result")

                val _is_winners_draw = data.getBoolean("is_winners_draw")
                val winner_bet = data.getDouble("winner_bet")

                // Underscores in the hand name become spaces for display; an absent name stays
                // empty.
                var matchName = _winner_result.optString("name")
                if (AppHelper.isEmpty(matchName) == false) {
                    matchName = matchName.replace('_', ' ')
                }
                val highCard = _winner_result.optBoolean("bykicker")

                val winner_seat_index   = _winner_match.getInt("seat_index")
                val winner_user_balance = _winner_match.getDouble("user_balance")

                // The winner's match entry replaces the stored one for that seat, and the seat
                // shows its new balance with winner_bet as its bet.
                this@NineTableActivity._Bot.gameMatchItems.put(winner_seat_index.toString(), _winner_match)

                val oSeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(winner_seat_index, _Seats)
                (oSeatView as MySeatView).setUserBalanceAndBetValue(winner_user_balance, winner_bet)

                // Schedules the winner banner once per round. The delay is 2000 ms for level 4,
                // 3000 for level 3, 4000 for level 0 and 1000 otherwise. 4000 ms exceeds the
                // roughly 3.3 s the card runnable needs for five queued cards.
                if (this@NineTableActivity._Round_Winner_Is_Showed == false) {
                    this@NineTableActivity._Round_Winner_Is_Showed = true
                    this@NineTableActivity._round_winner_turn_around = arrayListOf(
                        winner_seat_index,
                        oSeatView,
                        first_winner,
                        _is_winners_draw,
                        matchName,
                        active_number,
                        highCard)

                    var winner_delay: Long = 1000
                    when (this@NineTableActivity._ground_for_allin_level) {
                        4 -> winner_delay = 2 * winner_delay
                        3 -> winner_delay = 3 * winner_delay
                        0 -> winner_delay = 4 * winner_delay
                    }

                    // AllIn wait time depending on ground level
                    this@NineTableActivity.handlerWinnerSingleton.postDelayed(this@NineTableActivity.runnableWinnerSingleton, winner_delay)
                }

                // _makeGameStatus_ForWaitingPlayer sets _Round_Is_End to false among other state,
                // so the flag has to be set true after that call.
                this@NineTableActivity._makeGameStatus_ForWaitingPlayer()
                this@NineTableActivity._Round_Is_End = true
            }
            "empty" -> {
                data.toString();
            }
            "action_manual" -> {
                // A client that is not playing accepts actions only inside a running round; a
                // playing client accepts them at any time.
                if (this@NineTableActivity._Bot.myMatchStateId != GameBot.state_playing) {
                    if (this@NineTableActivity._Round_Is_Began == false || this@NineTableActivity._Round_Is_End == true) {
                        return
                    }
                }

                val seat_index  = data.getInt("seat_index")
                val user_balance = data.getDouble("user_balance")
                val rest_balance = data.getDouble("amount")
                val action_id    = data.getInt("action_id")
                val action_money = data.getDouble("action_money")
                val collect_money = data.getDouble("collect_money")
                val round_money   = data.getDouble("round_money")

                // Updates the acting seat's balance in its match entry, if one exists, and
                // overwrites its history entry with the server's action id and amounts.
                // get(seat_index) throws for an index outside the history list.
                val oGameMatch = this@NineTableActivity._Bot.gameMatchItems.optJSONObject(seat_index.toString())
                oGameMatch?.put("user_balance", user_balance)

                val turnItem = this@NineTableActivity._Bot.roundActionHistory.get(seat_index)
                turnItem.actionId = action_id
                turnItem.actionMoney = action_money
                turnItem.collectMoney = collect_money
                turnItem.roundMoney = round_money
                this@NineTableActivity._Bot.roundActionHistory.set(seat_index, turnItem)


                // The turn warning stops, then two sounds named after the lowercase action name
                // play: the name plus .mp3 and the name plus 2.mp3. getString throws if the id has
                // no name in _game_actions_byid.
                App.sounds.stopSoundOnce("ending.mp3")
                val action_name = this@NineTableActivity._game_actions_byid.getString(turnItem.actionId.toString())
                // <sound for player current active action>
                App.sounds.playSoundOnce(action_name.toLowerCase() + ".mp3")
                // <sound for player speech of current active action>
                App.sounds.playSoundOnce(action_name.toLowerCase() + "2.mp3")


                val mySeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(seat_index, this@NineTableActivity._Seats) as MySeatView
                mySeatView.setUserBalanceAndBetValue(user_balance, turnItem.collectMoney, action_name)
                mySeatView.seatIsTurnOn = false

                // A fold sets face state 2 on that seat.
                if (turnItem.actionId == GameHelper.get_action_id("Fold")) {
                    mySeatView.seatActionFaceState = 2
                }

                // For the local seat, the remaining amount is written back into the shared game
                // amount, and every preselected bet icon is cleared.
                if (this@NineTableActivity._Bot.mySeatIndex == seat_index) {

                    val oAmount = App.bag.getData(AppKeys.k_game_amount) as JSONObject
                    oAmount.put("amount", rest_balance)
                    App.bag.setData(AppKeys.k_game_amount, oAmount)

                    this@NineTableActivity._change_IvStateButtons(null)
                }
                // Pot and local buttons are recomputed with the non-opening rule, which bases the
                // call on the highest round money.
                this@NineTableActivity._change_for_ground_allpot()
                this@NineTableActivity._makeGameStatus_ForMyBalance(false)
            }
            "round_passed" -> {
                // Rebuilds the table from a full round snapshot. History is zeroed and then
                // overwritten from rah_list, and the snapshot's ground cards are queued again
                // after the ground is cleared.
                this@NineTableActivity._make_for_round_history_list()
                this@NineTableActivity._clear_game_ground_layout()
                this@NineTableActivity._clear_game_status_layout()

                val room_id     = this@NineTableActivity._RoomInfo!!.getInt("id")
                val counter     = data.optInt("counter")

                val tvRoundInfo   = findViewById<TextView>(R.id.tvRoundInfo)
                tvRoundInfo.text = room_id.toString() + "/" + counter.toString()


                val round_state = data.getInt("round_state")
                // round_state 0 or 1 counts as a running round; any other value marks it ended.
                if (round_state == 0 || round_state == 1) {
                    this@NineTableActivity._Round_Is_Began = true
                    this@NineTableActivity._Round_Is_End = false
                    this@NineTableActivity._Round_Winner_Is_Showed = false
                } else {
                    this@NineTableActivity._Round_Is_Began = false
                    this@NineTableActivity._Round_Is_End = true
                }


                this@NineTableActivity._Bot.DealerToIndex   = data.getInt("curr_dealer_index")
                this@NineTableActivity._Bot.SmallBlindIndex = data.getInt("curr_smallb_index")
                this@NineTableActivity._Bot.BigBlindIndex   = data.getInt("curr_bigb_index")
                this@NineTableActivity._Bot.TurnToIndex     = data.getInt("curr_turn_index")



                // Each rah_list item targets the seat in its index field and also clears that
                // seat's hand cards.
                val round_action_historys = data.getJSONArray("rah_list")
                if (round_action_historys.length() > 0) {
                    for (id in 0..round_action_historys.length() - 1) {
                        val item = round_action_historys.getJSONObject(id)
                        val sit_index = item.getInt("index")

                        val turnItem = this@NineTableActivity._Bot.roundActionHistory.get(sit_index)
                        turnItem.actionId = item.getInt("action_id")
                        turnItem.actionMoney = item.getDouble("action_money")
                        turnItem.collectMoney = item.getDouble("collect_money")
                        turnItem.roundMoney = item.getDouble("round_money")

                        this@NineTableActivity._Bot.roundActionHistory.set(sit_index, turnItem)

                        val mySeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(sit_index, this@NineTableActivity._Seats)
                        (mySeatView as MySeatView).setPlayerHandCards(-1, "", false)

                        if( round_action_historys.length() - 1 == id) {
                            break
                        }
                    }
                }


                this@NineTableActivity._let_show_ground_cards(data)

                if (this@NineTableActivity._ground_cards_turned_count >= 5 && this@NineTableActivity._Round_Winner_Is_Showed == false) {
                    this@NineTableActivity._Round_Winner_Is_Showed = true
                }



                // Passing -1.0 for both blind balances keeps the stored balances of the blind
                // seats, since only values above -1 overwrite them.
                this@NineTableActivity._prepare_allseat_property_for_begin(-1.0, -1.0)
                this@NineTableActivity._change_for_ground_allpot()
                this@NineTableActivity._makeGameStatus_ForMyBalance(true)
                this@NineTableActivity._makeSeat_ForGameStates()
            }
            "next_player" -> {
                // Moves the turn highlight from the previous seat to the new one; an index of -1
                // on either side skips that seat. When the new turn is the local player's, a
                // preselected bet button is fired.
                this@NineTableActivity._Bot.PrevTurnToIndex = this@NineTableActivity._Bot.TurnToIndex
                if (this@NineTableActivity._Bot.PrevTurnToIndex > -1) {
                    val oSeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(this@NineTableActivity._Bot.PrevTurnToIndex, this@NineTableActivity._Seats) as MySeatView
                    oSeatView.seatIsTurnOn = false
                }


                this@NineTableActivity._Bot.TurnToIndex = data.getInt("curr_turn_index")

                if (this@NineTableActivity._Bot.TurnToIndex > -1) {
                    val oSeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(this@NineTableActivity._Bot.TurnToIndex, this@NineTableActivity._Seats) as MySeatView
                    oSeatView.seatIsTurnOn = true
                }

                if (this@NineTableActivity._Bot.mySeatIndex == this@NineTableActivity._Bot.TurnToIndex) {
                    this@NineTableActivity._clickSelected_IvStateButtons()
                }

                // <sound for player move waiting next active player for action>
                App.sounds.playSoundOnce("nexttap.mp3")
            }
        }
    }


    /**
     * Largest round money any seat has put in this round, or 0 when the history is empty. The
     * non-opening call amount is this minus the local seat's round money.
     */
    private fun _get_previously_max_betsum():Double {
        var max_round_money = 0.0
        var id = 0
        while (id < this@NineTableActivity._Bot.roundActionHistory.size) {
            val turnItem = this@NineTableActivity._Bot.roundActionHistory.get(id)
            if (max_round_money < turnItem.roundMoney) {
                max_round_money = turnItem.roundMoney
            }
            if (id == this@NineTableActivity._Bot.roundActionHistory.size - 1) {
                break
            }
            ++id
        }
        return max_round_money
    }

    /**
     * Largest collected money of any seat on the current street, since
     * _clear_previously_collected_bets zeroes it at each ground change. The minimum raise doubles
     * it once the call reaches a big blind.
     */
    private fun _get_previously_max_collectsum():Double {
        var max_collect_money = 0.0
        var id = 0
        while (id < this@NineTableActivity._Bot.roundActionHistory.size) {
            val turnItem = this@NineTableActivity._Bot.roundActionHistory.get(id)
            if (max_collect_money < turnItem.collectMoney) {
                max_collect_money = turnItem.collectMoney
            }
            if (id == this@NineTableActivity._Bot.roundActionHistory.size - 1) {
                break
            }
            ++id
        }
        return max_collect_money
    }

    /**
     * Recomputes which bet buttons the local player sees and their amounts, and does nothing
     * unless the player is playing. A folded player gets the status layout back instead of
     * buttons.
     */
    private fun _makeGameStatus_ForMyBalance(is_init_blind: Boolean) {
        if (this@NineTableActivity._is_if_iam_playing() == false) {
            return
        }

        val layoutButtons = findViewById<RelativeLayout>(R.id.betstate_status_layout)
        layoutButtons.visibility = View.GONE

        val oGameMatch = this@NineTableActivity._Bot.gameMatchItems.getJSONObject(this@NineTableActivity._Bot.mySeatIndex.toString())
        val userAmount = oGameMatch.getDouble("user_balance")

        val turnItem = this@NineTableActivity._Bot.roundActionHistory.get(this@NineTableActivity._Bot.mySeatIndex)
        if (turnItem.actionId == this@NineTableActivity._game_actions.getInt("Fold")) {
            this@NineTableActivity._clear_game_status_layout()
            return
        }

        val maxRoundMoney = _get_previously_max_betsum()

        // With opening blinds the call depends on the seat: blinds 10/20 give 10 for the small
        // blind, 0 for the big blind and 20 for everyone else. Later it is the gap to the largest
        // round money; 60 against 20 already put in gives 40.
        if (is_init_blind) {
            if (this@NineTableActivity._Bot.SmallBlindIndex == this@NineTableActivity._Bot.mySeatIndex) {
                this@NineTableActivity._betCallBlind = this@NineTableActivity._bigBlind - this@NineTableActivity._smallBlind
            } else if (this@NineTableActivity._Bot.BigBlindIndex == this@NineTableActivity._Bot.mySeatIndex) {
                this@NineTableActivity._betCallBlind = 0.0
            } else {
                this@NineTableActivity._betCallBlind = this@NineTableActivity._bigBlind
            }
        } else {
            this@NineTableActivity._betCallBlind = Math.abs(maxRoundMoney - turnItem.roundMoney)
        }

        findViewById<RelativeLayout>(R.id.btn_betstate_fold).visibility = View.VISIBLE

        // Check appears only when nothing is owed; hiding it also drops its preselection.
        if (this@NineTableActivity._betCallBlind == 0.0) {
            findViewById<RelativeLayout>(R.id.btn_betstate_check).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.btn_betstate_check).visibility = View.GONE
            val btn = findViewById<ImageView>(R.id.ivStateCheck)
            btn.setSelected(false)
        }

        // for call show and hide button
        if (0.0 < this@NineTableActivity._betCallBlind && this@NineTableActivity._betCallBlind < userAmount) {
            // Call appears only for an amount above 0 and below the balance; with a balance of 30
            // against a call of 40 it is hidden, and its preselection and captured amount are
            // cleared.
            findViewById<RelativeLayout>(R.id.btn_betstate_call).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvStateCallMoney).text = AppHelper.formatMoney(this@NineTableActivity._betCallBlind)

        } else {
            this@NineTableActivity._state_call_money = 0.0
            findViewById<RelativeLayout>(R.id.btn_betstate_call).visibility = View.GONE
            val btn = findViewById<ImageView>(R.id.ivStateCall)
            btn.setSelected(false)
        }

        // Minimum raise total is one big blind when nothing is owed. It is 2 × big blind − call
        // when the call is below a big blind, so a small blind owing 10 at 10/20 sees 30.
        // Otherwise it is twice the largest collected amount, 120 when someone has 60 in.
        if (this@NineTableActivity._betCallBlind == 0.0) {
            this@NineTableActivity._betCallBlind_ToRaise = this@NineTableActivity._bigBlind

        } else {
            if (this@NineTableActivity._betCallBlind < this@NineTableActivity._bigBlind) {
                this@NineTableActivity._betCallBlind_ToRaise = this@NineTableActivity._bigBlind - this@NineTableActivity._betCallBlind + this@NineTableActivity._bigBlind

            } else {
                val maxCollectMoney = this@NineTableActivity._get_previously_max_collectsum()
                this@NineTableActivity._betCallBlind_ToRaise = maxCollectMoney * 2
            }
        }

        // for raise show and hide button
        if (this@NineTableActivity._betCallBlind_ToRaise < userAmount) {
            // Raise needs a balance above the minimum raise. Otherwise its preselection and
            // captured amount are cleared and the slider collapses to 0.
            findViewById<RelativeLayout>(R.id.betstate_raise_layout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.btn_betstate_raise).visibility = View.VISIBLE

            // The slider moves in big-blind steps above the minimum raise, and any remainder
            // becomes one extra final step. Balance 1000, minimum 30, BB 20 leaves 970 above the minimum,
            // 48 full steps, remainder 10 and max 49.
            val aboveMinRaise = userAmount - this@NineTableActivity._betCallBlind_ToRaise
            val fullSteps: Double = Math.floor(aboveMinRaise / this@NineTableActivity._bigBlind)
            this@NineTableActivity._betCallBlind_ToRaiseAdded = aboveMinRaise - fullSteps * this@NineTableActivity._bigBlind


            findViewById<SeekBar>(R.id.sb_raise_range).max = fullSteps.toInt() + if (this@NineTableActivity._betCallBlind_ToRaiseAdded > 0) 1 else 0

            // Progress is set and the handler called directly, because setting a SeekBar to the
            // value it already has fires no change callback, and the raise label must still be
            // refreshed.
            findViewById<SeekBar>(R.id.sb_raise_range).progress = 0
            this@NineTableActivity._callChange_RaiseProgress(findViewById<SeekBar>(R.id.sb_raise_range), 0)

        } else {
            this@NineTableActivity._state_raise_money = 0.0
            findViewById<RelativeLayout>(R.id.betstate_raise_layout).visibility = View.GONE

            findViewById<RelativeLayout>(R.id.btn_betstate_raise).visibility = View.GONE
            val btn = findViewById<ImageView>(R.id.ivStateRaise)
            btn.setSelected(false)

            findViewById<SeekBar>(R.id.sb_raise_range).max = 0
            findViewById<SeekBar>(R.id.sb_raise_range).progress = 0
        }

        findViewById<SeekBar>(R.id.sb_raise_range).invalidate()


        // for allin show and hide button
        if (0.0 < userAmount && userAmount <= this@NineTableActivity._betCallBlind_ToRaise) {
            // All-in appears exactly when raise does not: a positive balance no greater than the
            // minimum raise, such as 25 against 30.
            findViewById<RelativeLayout>(R.id.btn_betstate_allin).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvStateAllinMoney).text = AppHelper.formatMoney(userAmount)
        } else {
            findViewById<RelativeLayout>(R.id.btn_betstate_allin).visibility = View.GONE
            val btn = findViewById<ImageView>(R.id.ivStateAllin)
            btn.setSelected(false)
        }
    }

    /**
     * Drops the bet buttons, resets dealer, blind and turn indexes to -1, and sets both round
     * flags to false.
     */
    private fun _makeGameStatus_ForWaitingPlayer() {
        this@NineTableActivity._clear_game_status_layout()
        this@NineTableActivity._Bot.DealerToIndex = -1
        this@NineTableActivity._Bot.SmallBlindIndex = -1
        this@NineTableActivity._Bot.BigBlindIndex = -1
        this@NineTableActivity._Bot.TurnToIndex = -1
        this@NineTableActivity._Bot.PrevTurnToIndex = -1
        this@NineTableActivity._Round_Is_Began = false
        this@NineTableActivity._Round_Is_End = false
    }

    /**
     * Repaints each seat as a player when it is active with a state above observer, or as an empty
     * seat otherwise, counting the empty ones. Player seats get their username, avatar and match
     * entry.
     */
    private fun _makeSeat_ForGameStates() {
        var empty_seat_number = 0
        for (ndx in 0..this@NineTableActivity._Bot.gameMatchIndexes.length()-1) {
            val active = this@NineTableActivity._Bot.gameMatchIndexes.getBoolean(ndx)

            val oGameMatch = this@NineTableActivity._Bot.gameMatchItems.optJSONObject(ndx.toString())
            val oSeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(ndx, this@NineTableActivity._Seats) as MySeatView

            if (active && oGameMatch != null && oGameMatch.getInt("state_id") > GameBot.state_observer) {
                // A seated index needs a gameMatchPlayers entry; getJSONObject throws without one.
                val oPlayer = this@NineTableActivity._Bot.gameMatchPlayers.getJSONObject(ndx.toString())

                val username = oPlayer.getString("username")
                val avatar_name = GameHelper.getAvatarNameOfPlayer(oPlayer)

                oSeatView.changeGameState(username, avatar_name, oGameMatch)
            }
            else {
                ++empty_seat_number
                oSeatView.changeGameStateObserver()
            }
        }
        // fewer than two seated players
        if (this@NineTableActivity._Bot.gameMatchIndexes.length() - empty_seat_number <= 1) {
            // With 9 seats and 8 empty, one player remains, so the table resets to waiting and
            // shows the empty-room message.
            this@NineTableActivity._makeGameStatus_ForWaitingPlayer()
            findViewById<MyStrokeTextView>(R.id.status_text).setText(R.string.msg_now_room_is_empty)
        }
        else {
            findViewById<MyStrokeTextView>(R.id.status_text).setText(R.string.msg_please_wait_next_round)
        }
    }

    /**
     * Hides all five bet buttons and the raise slider and shows the status layout.
     * _makeGameStatus_ForMyBalance does the reverse, so only one of the two is visible at a time.
     */
    private fun _clear_game_status_layout() {
        findViewById<RelativeLayout>(R.id.btn_betstate_fold).visibility  = View.GONE
        findViewById<RelativeLayout>(R.id.btn_betstate_check).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.btn_betstate_call).visibility  = View.GONE
        findViewById<RelativeLayout>(R.id.btn_betstate_raise).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.btn_betstate_allin).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.betstate_raise_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.betstate_status_layout).visibility = View.VISIBLE

    }

    /**
     * Puts the pot and the five ground card slots back to their empty state and resets the
     * revealed-card count to 0.
     */
    private fun _clear_game_ground_layout() {
        findViewById<LinearLayout>(R.id.layout_tv_ground_allpot).visibility = View.GONE
        findViewById<MyStrokeTextView>(R.id.tv_ground_allpot).text = "0"

        var shapeDrawable = ResourcesCompat.getDrawable(this@NineTableActivity.getResources(), R.drawable.shape_round_silver_trans, null)
        findViewById<ImageView>(R.id.ground_card1).setImageDrawable(shapeDrawable)
        findViewById<ImageView>(R.id.ground_card2).setImageDrawable(shapeDrawable)
        findViewById<ImageView>(R.id.ground_card3).setImageDrawable(shapeDrawable)
        findViewById<ImageView>(R.id.ground_card4).setImageDrawable(shapeDrawable)
        findViewById<ImageView>(R.id.ground_card5).setImageDrawable(shapeDrawable)
        findViewById<MyStrokeTextView>(R.id.tv_ground_description).text = ""

        _ground_cards_turned_count = 0
    }

    /**
     * Zeroes every seat's collected money for a new street and repaints each playing seat's
     * balance, bet and action label with the turn highlight off. Round money stays, so the pot
     * keeps its total. A seat with 40 collected and 60 round money shows a bet of 0 while the pot
     * still counts 60.
     */
    private fun _clear_previously_collected_bets() {
        var id = 0
        while (id < this@NineTableActivity._Bot.roundActionHistory.size) {
            val turnItem = this@NineTableActivity._Bot.roundActionHistory.get(id)
            turnItem.collectMoney = 0.0
            this@NineTableActivity._Bot.roundActionHistory.set(id, turnItem)

            val oGameMatch = this@NineTableActivity._Bot.gameMatchItems.optJSONObject(id.toString())
            if (oGameMatch != null && oGameMatch.getInt("state_id") == GameBot.state_playing) {
                val _balance = oGameMatch.getDouble("user_balance")
                val actionName = this@NineTableActivity._game_actions_byid.optString((turnItem.actionId).toString())

                val mySeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(id, this@NineTableActivity._Seats)
                (mySeatView as MySeatView).setUserBalanceAndBetValue(_balance, turnItem.collectMoney, actionName)
                mySeatView.seatIsTurnOn = false
            }

            if (id == this@NineTableActivity._Bot.roundActionHistory.size - 1) {
                break
            }
            ++id
        }
    }

    /**
     * Runs for each ground-card event and for round_passed snapshots. Street bets are cleared
     * first, then the all-in level and the card queue are updated.
     */
    private fun _let_show_ground_cards(data: JSONObject) {
        // collected bets are cleared when the ground cards change
        this@NineTableActivity._clear_previously_collected_bets()

        // getJSONArray throws if ground_cards is absent; an empty array queues nothing and starts
        // nothing.
        val ground_cards     = data.getJSONArray("ground_cards")

        val ground0 = data.optBoolean("ground0")
        val ground3 = data.optBoolean("ground3")
        val ground4 = data.optBoolean("ground4")

        // --- Ground ALLIN when it all down;
        if (this@NineTableActivity._ground_for_allin_level == -1) {
            // Set only while unset, and when several flags are true the later check wins: ground4
            // over ground3 over ground0.
            if (ground0) {
                this@NineTableActivity._ground_for_allin_level = 0
            }
            if (ground3) {
                this@NineTableActivity._ground_for_allin_level = 3
            }
            if (ground4) {
                this@NineTableActivity._ground_for_allin_level = 4
            }
        }

        if (ground_cards.length() > 0) {
            val prevQueueSize = this@NineTableActivity._ground_cards_turn_around.size
            for (id in 0..ground_cards.length() - 1) {
                val cardItem = ground_cards.getJSONObject(id)

                this@NineTableActivity._ground_cards_turn_around.add(cardItem)

                if (id == ground_cards.length() - 1) {
                    break
                }
            }
            // Posts only when the queue was empty before this call. A run still pending after the
            // last card is dropped first, so two chains never drain the same list at double speed.
            if (prevQueueSize == 0) {
                this@NineTableActivity.handlerAroundGroundCardsMulti.removeCallbacks(this@NineTableActivity.runnableAroundGroundCardsMulti)
                this@NineTableActivity.handlerAroundGroundCardsMulti.postDelayed(this@NineTableActivity.runnableAroundGroundCardsMulti, 50);
            }
        }
    }

    /**
     * The revealed count only grows, up to the card's index. The image is loaded from the card
     * assets scaled by 3 and set into the slot for index 1 to 5. Any other index sets no image but
     * still plays the deal sound.
     */
    private fun _change_for_ground_cards_turn(card_index: Int, card_name: String) {
        if (this@NineTableActivity._ground_cards_turned_count <= card_index) {
            this@NineTableActivity._ground_cards_turned_count = card_index
        }

        val path = "images/cards/card_" + card_name + ".png"
        val bitmap = ResourceHelper.getBitmapFromAssetWithScale(path, App.context.assets, 3f, 3f)
        when (card_index) {
            1 -> {
                findViewById<ImageView>(R.id.ground_card1).setImageBitmap(bitmap)
            }
            2 -> {
                findViewById<ImageView>(R.id.ground_card2).setImageBitmap(bitmap)
            }
            3 -> {
                findViewById<ImageView>(R.id.ground_card3).setImageBitmap(bitmap)
            }
            4 -> {
                findViewById<ImageView>(R.id.ground_card4).setImageBitmap(bitmap)
            }
            5 -> {
                findViewById<ImageView>(R.id.ground_card5).setImageBitmap(bitmap)
            }
        }
        findViewById<LinearLayout>(R.id.ground_cards_layout).invalidate()

        // <sound for dealer card tap>
        App.sounds.playSoundOnce("cardg.mp3")
    }

    /**
     * Pot is the sum of every seat's round money and is shown only when positive; blinds of 10 and
     * 20 show 30.
     */
    private fun _change_for_ground_allpot() {
        var collected_money: Double = 0.0
        for (id in 0..this@NineTableActivity._Bot.roundActionHistory.size - 1) {
            val turnItem = this@NineTableActivity._Bot.roundActionHistory.get(id)
            collected_money += turnItem.roundMoney
            if (id == this@NineTableActivity._Bot.roundActionHistory.size - 1) {
                break
            }
        }//loops

        if (collected_money > 0) {
            findViewById<LinearLayout>(R.id.layout_tv_ground_allpot).visibility = View.VISIBLE
            findViewById<MyStrokeTextView>(R.id.tv_ground_allpot).text = AppHelper.formatMoney(collected_money)
        } else {
            findViewById<LinearLayout>(R.id.layout_tv_ground_allpot).visibility = View.GONE
        }
    }

    /**
     * Walks the seats from the one after the dealer, wrapping past the end, and stops at the
     * dealer. With dealer 3 of 9 it visits 4..8 and then 0..3; with no dealer (-1), 0..8.
     */
    private fun _prepare_allseat_property_for_begin(user_balance_s: Double, user_balance_b: Double) {
        // Starts one past the dealer and wraps to 0 when that passes the last index.
        var last_seat_index = if (this@NineTableActivity._Bot.DealerToIndex + 1 >= this@NineTableActivity._Bot.gameMatchIndexes.length()) 0 else this@NineTableActivity._Bot.DealerToIndex + 1
        while (last_seat_index > -1) {
            // Each visited seat has its dealer, blind, turn and winner marks, bet text, action
            // face and card positions reset; seats with no match entry get nothing more.
            val mySeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(last_seat_index, this@NineTableActivity._Seats)

            (mySeatView as MySeatView).seatIsDealer = last_seat_index == this@NineTableActivity._Bot.DealerToIndex
            mySeatView.seatIsSmallBlind = last_seat_index == this@NineTableActivity._Bot.SmallBlindIndex
            mySeatView.seatIsBigBlind = last_seat_index == this@NineTableActivity._Bot.BigBlindIndex
            mySeatView.seatIsTurnOn = false
            mySeatView.seatIsWinner = false
            mySeatView.seatBetText = ""
            mySeatView.seatActionFaceState = 0
            mySeatView.cardsPositionForSetting()
            val oGameMatch = this@NineTableActivity._Bot.gameMatchItems.optJSONObject(last_seat_index.toString())
            if (oGameMatch != null) {

                mySeatView.seatStateId = oGameMatch.getInt("state_id")
                val real_user_balance = oGameMatch.getDouble("user_balance")
                var formed_user_balance = real_user_balance
                // A blind seat shows its blind as the bet. A passed balance above -1 replaces the
                // stored one and is saved back into the match entry, while -1 keeps the stored
                // balance.
                if (last_seat_index == this@NineTableActivity._Bot.SmallBlindIndex) {
                    if (user_balance_s > -1) {
                        formed_user_balance = user_balance_s
                        oGameMatch.put("user_balance", formed_user_balance)
                    }
                    mySeatView.setUserBalanceAndBetValue(formed_user_balance, this@NineTableActivity._smallBlind, "")
                } else if (last_seat_index == this@NineTableActivity._Bot.BigBlindIndex) {
                    if (user_balance_b > -1) {
                        formed_user_balance = user_balance_b
                        oGameMatch.put("user_balance", formed_user_balance)
                    }
                    mySeatView.setUserBalanceAndBetValue(formed_user_balance, this@NineTableActivity._bigBlind, "")
                } else {
                    mySeatView.setUserBalanceAndBetValue(formed_user_balance, 0.0)
                }
                mySeatView.seatIsTurnOn = last_seat_index == this@NineTableActivity._Bot.TurnToIndex

            } // <--- not null

            // With no dealer (-1) the walk began at seat 0, so it ends at the last seat.
            if (last_seat_index == (this@NineTableActivity._Bot.DealerToIndex + this@NineTableActivity._Bot.gameMatchIndexes.length()) % this@NineTableActivity._Bot.gameMatchIndexes.length()) {
                break
            }

            // Steps to the next seat, wrapping to 0 past the last.
            last_seat_index++
            if (last_seat_index >= this@NineTableActivity._Bot.gameMatchIndexes.length()) {
                last_seat_index = 0
            }
        }
    }

    /**
     * Zeroes the action id and all three amounts for each seat up to the room capacity;
     * roundActionHistory must hold at least that many entries.
     */
    private fun _make_for_round_history_list() {
        for (sit_idx in 0..this@NineTableActivity._RoomInfo!!.getInt("capacity") - 1) {

            val turnItem = this@NineTableActivity._Bot.roundActionHistory.get(sit_idx)

            turnItem.actionId = 0
            turnItem.actionMoney = 0.0
            turnItem.collectMoney = 0.0
            turnItem.roundMoney = 0.0

            this@NineTableActivity._Bot.roundActionHistory.set(sit_idx, turnItem)

            if (sit_idx == this@NineTableActivity._RoomInfo!!.getInt("capacity") - 1) {
                break
            }
        }
    }

    /**
     * True only when the local seat index is set and both the bot's own state and that seat's
     * match entry say playing.
     */
    private fun _is_if_iam_playing(): Boolean {
        if (this@NineTableActivity._Bot.mySeatIndex < 0) {
            return false
        }
        if (this@NineTableActivity._Bot.myMatchStateId != GameBot.state_playing) {
            return false
        }

        val oGameMatch = this@NineTableActivity._Bot.gameMatchItems.optJSONObject(this@NineTableActivity._Bot.mySeatIndex.toString())
        if (oGameMatch == null) {
            return false
        }
        if (oGameMatch.getInt("state_id") != GameBot.state_playing) {
            return false
        }

        return true
    }

    /**
     * Fires the preselected action when the turn reaches the local player. Fold, check and all-in
     * fire as chosen. Call and raise are deselected first and fire only while the captured amount
     * still equals the current one and is positive. A call preselected at 20 is dropped when a
     * raise makes it 60. For call and raise, the click handler then reselects the icon before
     * sending.
     */
    private fun _clickSelected_IvStateButtons() {
        if (findViewById<ImageView>(R.id.ivStateFold).isSelected) {
            findViewById<RelativeLayout>(R.id.btn_betstate_fold).callOnClick()

        } else if (findViewById<ImageView>(R.id.ivStateCheck).isSelected) {
            findViewById<RelativeLayout>(R.id.btn_betstate_check).callOnClick()

        } else if (findViewById<ImageView>(R.id.ivStateCall).isSelected) {
            findViewById<ImageView>(R.id.ivStateCall).setSelected(false)

            if (this@NineTableActivity._betCallBlind == this@NineTableActivity._state_call_money && this@NineTableActivity._state_call_money > 0) {
                findViewById<RelativeLayout>(R.id.btn_betstate_call).callOnClick()
            }

        } else if (findViewById<ImageView>(R.id.ivStateRaise).isSelected) {
            findViewById<ImageView>(R.id.ivStateRaise).setSelected(false)

            if (this@NineTableActivity._betCallBlind_ToRaise == this@NineTableActivity._state_raise_money && this@NineTableActivity._state_raise_money > 0) {
                findViewById<RelativeLayout>(R.id.btn_betstate_raise).callOnClick()
            }
        } else if (findViewById<ImageView>(R.id.ivStateAllin).isSelected) {
            findViewById<RelativeLayout>(R.id.btn_betstate_allin).callOnClick()
        }

    }

    /**
     * Radio-style selection for the bet icons. Null clears all of them. Tapping an unselected icon
     * clears the others and selects it, and tapping the selected one only deselects it. Selecting
     * call or raise captures the amount shown, with commas stripped; any deselect zeroes both
     * captured amounts.
     */
    private fun _change_IvStateButtons(iv: ImageView?) {
        var is_selected = iv?.isSelected ?: false

        if (!is_selected) {
            findViewById<ImageView>(R.id.ivStateFold).setSelected(false)
            findViewById<ImageView>(R.id.ivStateCheck).setSelected(false)
            findViewById<ImageView>(R.id.ivStateCall).setSelected(false)
            findViewById<ImageView>(R.id.ivStateRaise).setSelected(false)
            findViewById<ImageView>(R.id.ivStateAllin).setSelected(false)
        }

        iv?.let {
            iv.setSelected(!is_selected)

            if (iv.isSelected == true) {
                if (iv.id == R.id.ivStateCall) {
                    this@NineTableActivity._state_call_money = (findViewById<TextView>(R.id.tvStateCallMoney).getText().toString().replace(",", "").toDouble())
                }
                if (iv.id == R.id.ivStateRaise) {
                    this@NineTableActivity._state_raise_money = (findViewById<TextView>(R.id.tvStateRaiseMoney).getText().toString().replace(",", "").toDouble())
                }
            } else {
                this@NineTableActivity._state_call_money = 0.0
                this@NineTableActivity._state_raise_money = 0.0
            }
        }
    }

    /**
     * Turns slider progress into a raise total. Max 0 gives 0 and progress 0 gives the minimum
     * raise. Each step adds one big blind, and the last step adds the remainder, reaching the
     * whole balance. With balance 1000, minimum 30, BB 20 and max 49, progress 10 gives 230 and
     * progress 49 gives 48 × 20 + 30 + 10 = 1000.
     */
    private fun _callChange_RaiseProgress(seekBar: SeekBar, progressValue: Int) {
        var raise_total = 0.0
        if (seekBar.max > 0) {
            if (progressValue == seekBar.max) {
                var addedExtra = if (this@NineTableActivity._betCallBlind_ToRaiseAdded > 0) 1 else 0

                raise_total = (findViewById<SeekBar>(R.id.sb_raise_range).max - addedExtra).toDouble() * this@NineTableActivity._bigBlind + this@NineTableActivity._betCallBlind_ToRaise + this@NineTableActivity._betCallBlind_ToRaiseAdded
            } else if (progressValue == 0) {
                raise_total = this@NineTableActivity._betCallBlind_ToRaise
            } else {
                raise_total = this@NineTableActivity._betCallBlind_ToRaise + progressValue * this@NineTableActivity._bigBlind
            }
        }

        findViewById<TextView>(R.id.tvStateRaiseMoney).text = AppHelper.formatMoney(raise_total)
        // The tag holds the same formatted total; the raise button reads the tag, not the text,
        // when sending.
        findViewById<TextView>(R.id.tvStateRaiseMoney).setTag(AppHelper.formatMoney(raise_total))

        val oGameMatch = this@NineTableActivity._Bot.gameMatchItems.optJSONObject(this@NineTableActivity._Bot.mySeatIndex.toString())
        if (oGameMatch != null) {
            val my_balance = oGameMatch.getDouble("user_balance")
            // When the total reaches the balance, the title switches to the all-in string. The
            // raise button sends its title as the action name, so this string decides which action
            // is sent.
            if (my_balance <= raise_total) {
                findViewById<TextView>(R.id.tvStateRaiseTitle).setText(getString(R.string.str_allin))
            } else {
                findViewById<TextView>(R.id.tvStateRaiseTitle).setText(getString(R.string.str_raise))
            }
        }
    }

    /**
     * Starts sitting down at an empty seat; it is ignored when the seat has a match entry or the
     * local player is not an observer. A shared game amount below the room's required balance,
     * such as 800 against 1000, shows an alert. Otherwise a dialog lets the player choose the
     * buy-in.
     */
    private fun _clickSeat_ToGameStateWaiting(ndx: Int) {

        var oGameMatch = this@NineTableActivity._Bot.gameMatchItems.optJSONObject(ndx.toString())
        if (oGameMatch != null) {
            return
        }
        if (this@NineTableActivity._Bot.myMatchStateId != GameBot.state_observer) {
            return
        }
        this@NineTableActivity._RoomInfo?.let { roomInfo ->
            val required_balance = roomInfo.getDouble("required_balance")
            val amountObj = App.bag.getData(AppKeys.k_game_amount) as JSONObject
            val user_balance = amountObj.getDouble("amount")

            if (user_balance < required_balance) {
                ViewDialog.showAlertMessageDialog(this@NineTableActivity, getString(R.string.sysmsg_warning), getString(R.string.msg_money_is_required))

            } else {
                ViewDialog.showSelUserBalanceDialog(this@NineTableActivity, required_balance, user_balance,
                    object : OnFireEventListener {
                        override fun onFire(v: View?, any: Any?): Boolean {
                            // Checked again at confirm time, so a player seated in the meantime
                            // sends nothing. Otherwise the seat, chosen balance and waiting state
                            // are sent.
                            if (this@NineTableActivity._Bot.myMatchStateId > GameBot.state_observer) {
                                return false
                            }
                            val obj = any as JSONObject
                            var chosen_balance = obj.getDouble("user_balance")
                            val game_state = JSONObject()
                            game_state.put("seat_index", ndx)
                            game_state.put("user_balance", chosen_balance)
                            game_state.put("state_id", GameBot.state_waiting)

                            this@NineTableActivity._Bot.sendGameState(game_state)

                            return true
                        }
                    })
            }
        }
    }

    private fun initGameComponents(gametableLayout: FrameLayout) {

        val mGameOption                          = App.bag.getData(AppKeys.k_game_option) as JSONObject
        // The countdown limit is a string in the game options, parsed to Long and stored on the
        // MySeatView type; toLong throws on a non-numeric value.
        val gp_client_autofold_countdown_limit   = mGameOption.getString("gp_client_autofold_countdown_limit").toLong()
        MySeatView.countDownLimitSecond = gp_client_autofold_countdown_limit

        val coSeatView = gametableLayout.findViewById<MySeatView>(R.id.seat_co)
        val hjSeatView = gametableLayout.findViewById<MySeatView>(R.id.seat_hj)
        val ljSeatView = gametableLayout.findViewById<MySeatView>(R.id.seat_lj)
        val utgSeatView = gametableLayout.findViewById<MySeatView>(R.id.seat_utg)

        val utg1SeatView = gametableLayout.findViewById<MySeatView>(R.id.seat_utg1)
        val utg2SeatView = gametableLayout.findViewById<MySeatView>(R.id.seat_utg2)

        // down
        val btnSeatView = gametableLayout.findViewById<MySeatView>(R.id.seat_btn)
        val sbSeatView = gametableLayout.findViewById<MySeatView>(R.id.seat_sb)
        val bbSeatView = gametableLayout.findViewById<MySeatView>(R.id.seat_bb)

        // Position in this list is the index passed to initGameState below: btn 0, sb 1, bb 2, utg
        // 3, utg1 4, utg2 5, lj 6, hj 7, co 8.
        this@NineTableActivity._Seats.add(btnSeatView)
        this@NineTableActivity._Seats.add(sbSeatView)
        this@NineTableActivity._Seats.add(bbSeatView)
        this@NineTableActivity._Seats.add(utgSeatView)

        this@NineTableActivity._Seats.add(utg1SeatView)
        this@NineTableActivity._Seats.add(utg2SeatView)
        this@NineTableActivity._Seats.add(ljSeatView)
        this@NineTableActivity._Seats.add(hjSeatView)
        this@NineTableActivity._Seats.add(coSeatView)

        for (ndx in 0..this@NineTableActivity._Seats.size-1) {
            val oSeatView = this@NineTableActivity._Seats[ndx]
            oSeatView.setOnClickToSeatEvent(this@NineTableActivity.OnClickToSeatEvent)
            oSeatView.setOnTurnTimeIsOverEvent(this@NineTableActivity.OnTurnTimeIsOverEvent)
            oSeatView.initGameState(ndx, this@NineTableActivity.png_seatDrawable!!, this@NineTableActivity.png_avatarDrawable!!)
        }

        // Starts with no bet icon selected.
        this@NineTableActivity._change_IvStateButtons(null)

        // Each bet button toggles its icon first and then tries to send, using its title as the
        // action name. If the send is dropped, for instance because it is not yet the player's
        // turn, the icon stays selected. It then acts as a preselection that next_player fires
        // later.
        findViewById<RelativeLayout>(R.id.btn_betstate_fold).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@NineTableActivity._change_IvStateButtons((findViewById<ImageView>(R.id.ivStateFold)))
                val uiMoney = 0.0
                this@NineTableActivity._sendGameAction(findViewById<TextView>(R.id.tvStateFoldTitle).getText().toString(), uiMoney)
            }
        })
        findViewById<RelativeLayout>(R.id.btn_betstate_check).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@NineTableActivity._change_IvStateButtons((findViewById<ImageView>(R.id.ivStateCheck)))
                val uiMoney = 0.0
                this@NineTableActivity._sendGameAction(findViewById<TextView>(R.id.tvStateCheckTitle).getText().toString(), uiMoney)
            }
        })

        findViewById<TextView>(R.id.tvStateCallMoney).setText("0")
        findViewById<RelativeLayout>(R.id.btn_betstate_call).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@NineTableActivity._change_IvStateButtons((findViewById<ImageView>(R.id.ivStateCall)))
                // The amount is parsed back from the formatted text with commas removed, so
                // formatMoney output must parse as a Double once its commas are gone.
                val uiMoney = findViewById<TextView>(R.id.tvStateCallMoney).getText().toString().replace(",","").toDouble()
                this@NineTableActivity._sendGameAction(findViewById<TextView>(R.id.tvStateCallTitle).getText().toString(), uiMoney)
            }
        })

        findViewById<TextView>(R.id.tvStateRaiseMoney).setText("0")
        findViewById<TextView>(R.id.tvStateRaiseTitle).setText(getString(R.string.str_raise))
        findViewById<RelativeLayout>(R.id.btn_betstate_raise).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@NineTableActivity._change_IvStateButtons((findViewById<ImageView>(R.id.ivStateRaise)))

                // Sends what is still to be added: the total minus the seat's collected money on
                // this street, so 120 with 60 in sends 60. A total equal to the big blind or to 2
                // × big blind − call is sent whole. A small blind with 10 in at 10/20 therefore
                // sends 30, not 20.
                val raiseTotal = findViewById<TextView>(R.id.tvStateRaiseMoney).getTag().toString().replace(",","").toDouble()
                val roundTurnItem = this@NineTableActivity._Bot.roundActionHistory.get(this@NineTableActivity._Bot.mySeatIndex)
                var uiMoney = raiseTotal - roundTurnItem.collectMoney
                if (raiseTotal == this@NineTableActivity._bigBlind || raiseTotal == this@NineTableActivity._bigBlind - this@NineTableActivity._betCallBlind + this@NineTableActivity._bigBlind) {
                    uiMoney = raiseTotal
                }
                this@NineTableActivity._sendGameAction(findViewById<TextView>(R.id.tvStateRaiseTitle).getText().toString(), uiMoney)
            }
        })

        findViewById<TextView>(R.id.tvStateAllinMoney).setText("0")
        findViewById<RelativeLayout>(R.id.btn_betstate_allin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@NineTableActivity._change_IvStateButtons((findViewById<ImageView>(R.id.ivStateAllin)))
                val uiMoney = findViewById<TextView>(R.id.tvStateAllinMoney).getText().toString().replace(",","").toDouble()
                this@NineTableActivity._sendGameAction(findViewById<TextView>(R.id.tvStateAllinTitle).getText().toString(), uiMoney)
            }
        })


        // Minus and plus move the slider one step within 0 to max; the change listener then
        // recomputes the raise total.
        findViewById<LinearLayout>(R.id.btn_raise_minus).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (findViewById<SeekBar>(R.id.sb_raise_range).progress > 0) {
                    findViewById<SeekBar>(R.id.sb_raise_range).progress = findViewById<SeekBar>(R.id.sb_raise_range).progress - 1
                }
            }
        })
        findViewById<LinearLayout>(R.id.btn_raise_plus).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (findViewById<SeekBar>(R.id.sb_raise_range).progress < findViewById<SeekBar>(R.id.sb_raise_range).max) {
                    findViewById<SeekBar>(R.id.sb_raise_range).progress = findViewById<SeekBar>(R.id.sb_raise_range).progress + 1
                }
            }
        })
        findViewById<SeekBar>(R.id.sb_raise_range).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                seekBar?.let {
                    this@NineTableActivity._callChange_RaiseProgress(seekBar, progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })



        // Closing only hides the chat list layout.
        findViewById<ImageView>(R.id.ivRoundChatListClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val layoutChatList = findViewById<FrameLayout>(R.id.loChatList)
                layoutChatList.setVisibility(View.GONE)
            }
        });

        findViewById<ImageView>(R.id.ivRoundChatListButton).setOnClickListener(ChatListClickListener(this@NineTableActivity))

        // Empties the input, gives it focus and forces the soft keyboard open.
        findViewById<ImageView>(R.id.ivRoundChatButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<EditText>(R.id.etRoundChat).setText(getString(R.string._empty))
                findViewById<EditText>(R.id.etRoundChat).requestFocus()
                findViewById<EditText>(R.id.etRoundChat).setFocusableInTouchMode(true)
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(findViewById<EditText>(R.id.etRoundChat), InputMethodManager.SHOW_FORCED)
            }
        });

        findViewById<EditText>(R.id.etRoundChat).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Any of these editor actions ends input: focus is cleared, the keyboard hidden,
                // and the text sent only when longer than one character. Returning false leaves
                // the event to default handling.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                    actionId == EditorInfo.IME_ACTION_NONE ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_PREVIOUS
                ) {
                    val msg = view.getText().toString()
                    findViewById<EditText>(R.id.etRoundChat).clearFocus()
                    findViewById<EditText>(R.id.etRoundChat).setFocusableInTouchMode(false)

                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0)

                    if (msg.length > 1) {
                        this@NineTableActivity._sendGameChat(msg)
                    }
                }
                return false
            }
        })
    }

    /**
     * Sets margins from sizes measured after layout, so it must run from the posted runnable in
     * onCreate. The seat area is the seat container minus the status bar. An 800 px area with 120
     * px seats leaves 560 px of ground height, and a 200 px ground layout gets a top margin of 120
     * + (560 − 200) / 2 = 300.
     */
    private fun layoutGameComponents() {
        val gapPx = AppHelper.getPx(this@NineTableActivity.resources, 10)

        val container_width  = findViewById<FrameLayout>(R.id.gameseats_layout).width
        val container_height = findViewById<FrameLayout>(R.id.gameseats_layout).height

        val statusbarLayoutHeight = findViewById<RelativeLayout>(R.id.statusbar_layout).height
        val container_layout_height = (container_height - statusbarLayoutHeight)

        val seatHeight = findViewById<MySeatView>(R.id.seat_btn).height
        val seatWidth  = findViewById<MySeatView>(R.id.seat_btn).width
        val minusSeatValue = seatHeight * 2
        val groundAreaHeight = container_layout_height - minusSeatValue

        val table_background = findViewById<ImageView>(R.id.gametable_background)
        val _layoutParams: ViewGroup.MarginLayoutParams = table_background.layoutParams as ViewGroup.MarginLayoutParams
        // The table image is inset by half a seat at the top and by a third of a seat plus the
        // status bar at the bottom. Each side gets two thirds of a seat width, 100 px for 150 px
        // seats.
        _layoutParams.topMargin = (seatHeight / 2)
        _layoutParams.bottomMargin = seatHeight / 3 + statusbarLayoutHeight

        _layoutParams.leftMargin = (seatWidth - seatWidth / 3)
        _layoutParams.rightMargin = _layoutParams.leftMargin

        table_background.layoutParams = _layoutParams

        val ground_layout = findViewById<LinearLayout>(R.id.ground_layout)
        var _groundLayoutParams = ground_layout.layoutParams as ViewGroup.MarginLayoutParams
        _groundLayoutParams.topMargin = seatHeight + (groundAreaHeight - ground_layout.height) / 2
        ground_layout.layoutParams = _groundLayoutParams

        // seat_utg1
        var _utg1LayoutParams = (findViewById<MySeatView>(R.id.seat_utg1).layoutParams) as ViewGroup.MarginLayoutParams
        _utg1LayoutParams.topMargin = 0
        // utg1 and utg2 sit at the top, each 4/3 of a seat width from the horizontal centre: 600
        // px for a 1600 px container and 150 px seats.
        _utg1LayoutParams.leftMargin = container_width / 2 - seatWidth - seatWidth / 3
        findViewById<MySeatView>(R.id.seat_utg1).layoutParams = _utg1LayoutParams

        // seat_utg2
        var _utg2LayoutParams = (findViewById<MySeatView>(R.id.seat_utg2).layoutParams) as ViewGroup.MarginLayoutParams
        _utg2LayoutParams.topMargin = 0
        _utg2LayoutParams.rightMargin = container_width / 2 - seatWidth - seatWidth / 3
        findViewById<MySeatView>(R.id.seat_utg2).layoutParams = _utg2LayoutParams

        // seat_utg
        var _utgLayoutParams = (findViewById<MySeatView>(R.id.seat_utg).layoutParams) as ViewGroup.MarginLayoutParams
        // Top margin is h/2 − h/4 − h/8 + h/16 with integer division, 150 for an 800 px area; lj
        // uses the same value on the right.
        _utgLayoutParams.topMargin = container_layout_height / 2 - (container_layout_height / 4) - (container_layout_height / 8) + (container_layout_height / 16)
        _utgLayoutParams.leftMargin = gapPx * 2
        findViewById<MySeatView>(R.id.seat_utg).layoutParams = _utgLayoutParams

        // seat_lj
        var _ljLayoutParams = (findViewById<MySeatView>(R.id.seat_lj).layoutParams) as ViewGroup.MarginLayoutParams
        _ljLayoutParams.topMargin = container_layout_height / 2 - (container_layout_height / 4) - (container_layout_height / 8) + (container_layout_height / 16)
        _ljLayoutParams.rightMargin = gapPx * 2
        findViewById<MySeatView>(R.id.seat_lj).layoutParams = _ljLayoutParams

        // seat_bb
        var _bbLayoutParams = (findViewById<MySeatView>(R.id.seat_bb).layoutParams) as ViewGroup.MarginLayoutParams
        // bb and hj share this bottom margin: half the area plus the status bar, less one seat
        // height, plus one and a half gaps.
        _bbLayoutParams.bottomMargin = container_layout_height / 2 + statusbarLayoutHeight - seatHeight + gapPx + (gapPx / 2)
        _bbLayoutParams.leftMargin = gapPx / 2
        findViewById<MySeatView>(R.id.seat_bb).layoutParams = _bbLayoutParams

        // seat_hj
        var _hjLayoutParams = (findViewById<MySeatView>(R.id.seat_hj).layoutParams) as ViewGroup.MarginLayoutParams
        _hjLayoutParams.bottomMargin = container_layout_height / 2 + statusbarLayoutHeight - seatHeight + gapPx + (gapPx / 2)
        _hjLayoutParams.rightMargin = gapPx / 2
        findViewById<MySeatView>(R.id.seat_hj).layoutParams = _hjLayoutParams

        // seat_sb
        var _sbLayoutParams = (findViewById<MySeatView>(R.id.seat_sb)).layoutParams as ViewGroup.MarginLayoutParams
        _sbLayoutParams.bottomMargin = statusbarLayoutHeight + gapPx + (gapPx / 2)
        // sb and co use w/2 − w/4 − seat width + w/16, which is 350 px for a 1600 px container and
        // 150 px seats. btn's right margin of w/2 − seat width/2 is 725.
        _sbLayoutParams.leftMargin = container_width / 2 - (container_width / 4) - seatWidth + container_width / 16
        findViewById<MySeatView>(R.id.seat_sb).layoutParams = _sbLayoutParams

        // seat_btn
        var _btnLayoutParams = (findViewById<MySeatView>(R.id.seat_btn).layoutParams) as ViewGroup.MarginLayoutParams
        _btnLayoutParams.bottomMargin = statusbarLayoutHeight + gapPx
        _btnLayoutParams.rightMargin = container_width / 2 - (seatWidth / 2)
        findViewById<MySeatView>(R.id.seat_btn).layoutParams = _btnLayoutParams

        // seat_co
        var _coLayoutParams = (findViewById<MySeatView>(R.id.seat_co)).layoutParams as ViewGroup.MarginLayoutParams
        _coLayoutParams.bottomMargin = statusbarLayoutHeight + gapPx + (gapPx / 2)
        _coLayoutParams.rightMargin = container_width / 2 - (container_width / 4) - seatWidth + container_width / 16
        findViewById<MySeatView>(R.id.seat_co).layoutParams = _coLayoutParams
    }

    private fun onGamePlayFired(data: JSONObject) {
        this@NineTableActivity._route_GamePlay(data)
    }

    /**
     * Adds the message to the top of the chat list and notifies the list adapter when it is an
     * ArrayAdapter. A seat index above -1 shows the text on that seat. Otherwise an id from 1 to 5
     * puts a non-empty message into the admin banner, or hides the banner for an empty one. Other
     * ids only reach the list.
     */
    private fun onRoomChatFired(data: JSONObject) {
        val seat_index = data.optInt("seat_index", -1)
        val id         = data.optInt("id")
        val name       = data.getString("name")
        val message    = data.getString("message")
        val chatEntry = "$name<:::>$message"
        this@NineTableActivity._chat_list.add(0, chatEntry)
        (findViewById<ListView>(R.id.chatListView).adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        if (seat_index > -1) {
            val oSeatView = this@NineTableActivity._Bot.getVisibleIndexedSeat(seat_index, this@NineTableActivity._Seats) as MySeatView
            oSeatView.setUserChatMessage(message)

        } else if (id > 0 && id <= 5) {
            val admin_user_group_id = data.optInt("id")
            val admin_message = data.optString("message")

            if (AppHelper.isEmpty(admin_message) == false && admin_user_group_id > 0) {
                findViewById<MyStrokeTextView>(R.id.tv_admin_message).visibility = View.VISIBLE
                if (admin_user_group_id <= 5) {
                    findViewById<MyStrokeTextView>(R.id.tv_admin_message).text = admin_message
                }
            } else {
                findViewById<MyStrokeTextView>(R.id.tv_admin_message).visibility = View.GONE
            }
            findViewById<MyStrokeTextView>(R.id.tv_admin_message).invalidate()
        }
    }

    /**
     * Seat state changes, joins and leaves all trigger the same full seat repaint.
     */
    private fun onGameStateFired() {
        this@NineTableActivity._makeSeat_ForGameStates()
    }

    private fun onGameUserJoined() {
        this@NineTableActivity._makeSeat_ForGameStates()
    }

    private fun onGameUserLeft() {
        this@NineTableActivity._makeSeat_ForGameStates()
    }

    private fun setBotListeners() {
        // A payload that is not a JSONObject is an error. Int codes -1, 0 and any other Int each
        // show their own message, other types show nothing, and every error path leaves the room.
        // A JSON payload carries gmatch; a fillup count above 1 shows a toast before the join is
        // announced.
        this@NineTableActivity._Bot.setOnFireDetected(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                if (any !is JSONObject) {
                    if (any is Int) {
                        val errorCode = any
                        if (errorCode == -1) {
                            App.showToast(R.string.bot_match_creating_error, true)

                        } else if (errorCode == 0) {
                            App.showToast(R.string.bot_user_duplicated, true)

                        } else {
                            App.showToast(R.string.msg_room_players_limit_exceeded, true)
                        }
                    }
                    this@NineTableActivity._exitFromRoom()

                } else {
                    val my_match = any.getJSONObject("gmatch")

                    var newFillupCount = my_match.optInt("fillup")
                    if (newFillupCount > 1) {
                        var tpl = this@NineTableActivity.getString(R.string.msg_room_players_fillup)
                        var strVal = java.lang.String.format(tpl, newFillupCount)
                        App.showToast(strVal, true)
                    }

                    this@NineTableActivity._Bot.sendUserJoined(my_match)
                }
                return false
            }
        })
        this@NineTableActivity._Bot.setOnFireUserJoined(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                this@NineTableActivity.onGameUserJoined()
                return false
            }
        })
        this@NineTableActivity._Bot.setOnFireUserLeft(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                this@NineTableActivity.onGameUserLeft()
                return false
            }
        })
        this@NineTableActivity._Bot.setOnFireGameState(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                this@NineTableActivity.onGameStateFired()
                return false
            }
        })
        this@NineTableActivity._Bot.setOnFireGamePlay(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                // Play events must be JSONObjects; the cast throws otherwise.
                this@NineTableActivity.onGamePlayFired(any as JSONObject)
                return false
            }
        })
        this@NineTableActivity._Bot.setOnFireRoomChat(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                this@NineTableActivity.onRoomChatFired(any as JSONObject)
                return false
            }
        })
        // Rejections show the exception message when the payload is an Exception, and leave the
        // room in every case.
        this@NineTableActivity._Bot.setOnFireRejected(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {

                if (any is Exception) {
                    val e = any
                    e.printStackTrace()
                    val errMessage = this@NineTableActivity.getString(R.string.sysmsg_error) + " " + e.message
                    App.showToast(errMessage)
                }
                this@NineTableActivity._exitFromRoom()

                return false
            }
        })
    }
}
