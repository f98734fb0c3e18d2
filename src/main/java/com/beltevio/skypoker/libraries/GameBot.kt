/*
 * Keeps a client's view of a game table in step with server events. Each on* handler takes a
 * JSONObject event and updates the seat tables it inherits from GameBotAbstract (gameMatchIndexes,
 * gameMatchPlayers and gameMatchItems), and some handlers also update this player's mySeatIndex
 * and myMatchStateId. The handler then passes the event to the one listener registered for that
 * event. Seat entries are keyed by the seat index as text, so the keys that joins and game-state
 * updates write are the same keys a leave removes. getVisibleIndexedSeat uses the stored seat
 * index to rotate seat views around this player.
 */
package com.beltevio.skypoker.libraries

import android.view.View
import com.beltevio.system.core.OnFireEventListener
import org.json.JSONObject

class GameBot : GameBotAbstract()
{
    companion object
    {
        // Plain Int properties rather than const, so Java callers read them through the
        // companion's getters.
        val state_observer  = 1
        val state_waiting   = 2
        val state_playing   = 3
        val state_paused    = 4
    }

    /**
     * Each listener stays null until its setter runs; a handler whose listener is null still
     * updates the seat tables but notifies no one. Every handler passes null as the listener's
     * first argument.
     */
    private var onFireDetected          : OnFireEventListener?  = null
    private var onFireUserJoined        : OnFireEventListener?  = null
    private var onFireUserLeft          : OnFireEventListener?  = null
    private var onFireGameState         : OnFireEventListener?  = null
    private var onFireGamePlay          : OnFireEventListener?  = null
    private var onFireRoomChat          : OnFireEventListener?  = null
    private var onFireRejected          : OnFireEventListener?  = null

    //---------------------------------------------------------------------------------------------
    fun getVisibleIndexedSeat(seat_index : Int, seats : List<View>) : View
    {
        // Rotates seats so this player's seat lands at visible slot 0: with mySeatIndex 3,
        // seat_index 1 and 6 views, the slot is 1 - 3 + 6 = 4. While mySeatIndex is negative,
        // seat_index is used as it is. seat_index must be below seats.size or the list lookup
        // throws.
        return seats[GameHelper.getCurrentIndexAsVisibleIndex(this.mySeatIndex, seat_index, seats.size)]
    }
    //---------------------------------------------------------------------------------------------
    fun changeMyIndexStateFrom(gmatch : JSONObject) : Int
    {
        // getInt throws JSONException when a key is missing, before any state changes.
        val user_id             = gmatch.getInt("user_id")
        val seat_index          = gmatch.getInt("seat_index")
        val state_id            = gmatch.getInt("state_id")

        // Only the entry for this player's own id moves mySeatIndex and myMatchStateId; another
        // player's entry leaves them as they were, yet its seat index is still returned for the
        // caller to store.
        if (this.myUserInfo.getInt("id") == user_id)
        {
            this.mySeatIndex = seat_index
            this.myMatchStateId = state_id
        }

        return seat_index
    }
    //---------------------------------------------------------------------------------------------
    override fun onGameState(data: JSONObject)
    {
        val gindexes        = data.getJSONArray("gindexes")
        val gplayer         = data.getJSONObject("gplayer")
        val gmatch          = data.getJSONObject("gmatch")

        // Copies the seat flags by position; an empty array gives the empty range 0..-1, so
        // nothing is copied.
        for (i in 0 ..  (gindexes.length() - 1))
            this.gameMatchIndexes.put(i, gindexes.getBoolean(i))

        val seat_index : Int = this.changeMyIndexStateFrom(gmatch)

        // A negative seat stores nothing, but the listener below still fires.
        if (seat_index > -1)
        {
            // Keys are the seat number as text, e.g. seat 2 is stored under "2", the same keys
            // onUserJoined writes and onUserLeft removes.
            this.gameMatchPlayers.put(seat_index.toString(), gplayer)
            this.gameMatchItems.put(seat_index.toString(), gmatch)
        }

        this.onFireGameState?.onFire(null, data)
    }
    //---------------------------------------------------------------------------------------------
    override fun onGamePlay(data: JSONObject)
    {
        this.onFireGamePlay?.onFire(null, data)
    }
    //---------------------------------------------------------------------------------------------
    override fun onRoomChat(data: JSONObject)
    {
        this.onFireRoomChat?.onFire(null, data)
    }
    //---------------------------------------------------------------------------------------------
    override fun onDetected(data: JSONObject)
    {
        // optInt yields 0 when "state" is missing.
        val state                   = data.optInt("state")
        val gmatch                  = data.optJSONObject("gmatch")

        // The listener gets either the full event object, when a gmatch is present, or the bare
        // Int state otherwise, so it must handle both types.
        if (gmatch != null)
        {
            // Unlike changeMyIndexStateFrom, this makes no user_id check: the gmatch here is taken
            // as this player's own.
            this.mySeatIndex = gmatch.getInt("seat_index")
            this.myMatchStateId = gmatch.getInt("state_id")
            this.onFireDetected?.onFire(null, data)
        }
        else
        {
            this.onFireDetected?.onFire(null, state)
        }
    }
    //---------------------------------------------------------------------------------------------
    override fun onUserJoined(data: JSONObject)
    {
        val gindexes = data.getJSONArray("gindexes")
        val gobjects = data.getJSONArray("gobjects")

        for (i in 0 ..  (gindexes.length() - 1))
            this.gameMatchIndexes.put(i, gindexes.getBoolean(i))

        for (i in 0 ..  (gobjects.length() - 1))
        {
            // Each entry pairs a gplayer with its gmatch, and both are stored under the same seat
            // key; this path never touches mySeatIndex or myMatchStateId.
            val obj = gobjects.getJSONObject(i)
            val gplayer  = obj.getJSONObject("gplayer")
            val gmatch = obj.getJSONObject("gmatch")

            val seat_index : Int = gmatch.getInt("seat_index")

            if (seat_index > -1)
            {
                this.gameMatchPlayers.put(seat_index.toString(), gplayer)
                this.gameMatchItems.put(seat_index.toString(), gmatch)
            }
        }

        this.onFireUserJoined?.onFire(null, data)
    }
    //---------------------------------------------------------------------------------------------
    override fun onUserLeft(data: JSONObject)
    {
        val seat_index          = data.getInt("seat_index")

        // A valid seat is marked false and its player and item entries are dropped; a negative
        // seat changes nothing, but the listener still fires.
        if (seat_index > -1)
        {
            this.gameMatchIndexes.put(seat_index, false)
            this.gameMatchPlayers.remove(seat_index.toString())
            this.gameMatchItems.remove(seat_index.toString())
        }

        this.onFireUserLeft?.onFire(null, data)
    }
    //---------------------------------------------------------------------------------------------
    override fun onRejected(any: Any)
    {
        // The rejection payload is handed on as received, whatever its type.
        this.onFireRejected?.onFire(null, any)
    }
    //---------------------------------------------------------------------------------------------
    override fun setOnFireDetected(eventListener: OnFireEventListener)
    {
        // Each setter replaces any earlier listener for its event; only one listener is kept per
        // event.
        this.onFireDetected = eventListener
    }
    //---------------------------------------------------------------------------------------------
    override fun setOnFireUserJoined(eventListener: OnFireEventListener)
    {
        this.onFireUserJoined = eventListener
    }
    //---------------------------------------------------------------------------------------------
    override fun setOnFireUserLeft(eventListener: OnFireEventListener)
    {
        this.onFireUserLeft = eventListener
    }
    //---------------------------------------------------------------------------------------------
    override fun setOnFireGameState(eventListener: OnFireEventListener)
    {
        this.onFireGameState = eventListener
    }
    //---------------------------------------------------------------------------------------------
    override fun setOnFireGamePlay(eventListener: OnFireEventListener)
    {
        this.onFireGamePlay = eventListener
    }
    //---------------------------------------------------------------------------------------------
    override fun setOnFireRoomChat(eventListener: OnFireEventListener)
    {
        this.onFireRoomChat = eventListener
    }
    //---------------------------------------------------------------------------------------------
    override fun setOnFireRejected(eventListener: OnFireEventListener)
    {
        this.onFireRejected = eventListener
    }
    //---------------------------------------------------------------------------------------------
}
