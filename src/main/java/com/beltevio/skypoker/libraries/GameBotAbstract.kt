/*
 * Runs a Socket.IO client for one game room and hands every server event to overridable hooks on
 * the activity's UI thread. createConnection stores the activity, room and logged user, adds one
 * entry per seat to the match tables, then builds or reuses the socket and connects. The socket's
 * OkHttp client carries the app's cookies, the TLS setup chosen by configuration and timeouts in
 * seconds. Any exception from a hook, a connect error or a disconnect ends in onRejected. The send
 * methods emit only while the socket has an id, and destroyConnection detaches everything so the
 * next createConnection builds a fresh socket.
 */
package com.beltevio.skypoker.libraries

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.beltevio.skypoker.App
import com.beltevio.skypoker.R
import com.beltevio.skypoker.models.RoundTurnItem
import com.beltevio.system.constants.ConstVariables
import com.beltevio.system.core.AppConfig
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.helpers.UrlHelper

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import org.apache.hc.client5.http.ssl.NoopHostnameVerifier
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses read and update the shared room, user, seat and match state through the accessors
 * below, and react to the server by overriding the protected hooks at the end.
 */
abstract class GameBotAbstract {
    companion object {
        // IMPORTANT: ------------------------------------------------------------------------------------------------------------------------
        // * This CONNECT_TIMEOUT is a global Network Connection Timeout, Please make sure it is small, Around 10 seconds ----------------------
        // IMPORTANT: ------------------------------------------------------------------------------------------------------------------------
        var CONNECT_TIMEOUT: Long = 10
            /**
             * Readable from anywhere but only assignable inside this class; makeSocket passes it
             * to OkHttp as the connect timeout in seconds.
             */
            private set
    }

    /**
     * Set to true when a "detected" event arrives and reset to false by destroyConnection.
     */
    private var isSocketDetected = false
    /**
     * Must be set by createConnection before any listener fires or makeCookieJar runs, since both
     * dereference it with !!.
     */
    private var mActivity: Activity? = null

    /**
     * Cached socket; makeSocket returns it unchanged while it is non-null, and destroyConnection
     * clears it.
     */
    private var mSocket: Socket? = null

    private var mRoomInfo = JSONObject()
    private var mUserInfo = JSONObject()

    /**
     * Both stay at -1 until something assigns them through mySeatIndex or myMatchStateId.
     */
    private var mSeatIndex = -1
    private var mMatchStateId = -1

    /**
     * createConnection appends one false per seat, so seat n maps to position n.
     */
    private val mGameMatchIndexes = JSONArray()
    private val mGameMatchPlayers = JSONObject()
    private val mGameMatchItems = JSONObject()
    /**
     * Holds one RoundTurnItem per seat, each built with its own seat index by createConnection.
     */
    private val mRoundActionHistory = ArrayList<RoundTurnItem>()

    // Seat indexes of the dealer, the blinds and the turns
    internal var DealerToIndex = -1
    internal var SmallBlindIndex = -1
    internal var BigBlindIndex = -1

    /**
     * Start at -1 like the dealer and blind indexes until a subclass assigns them.
     */
    internal var TurnToIndex = -1
    internal var PrevTurnToIndex = -1

    /**
     * These getters return the live field objects, so changes made by callers also change the
     * state the class holds.
     */
    val myRoomInfo: JSONObject
        get() = mRoomInfo
    val myUserInfo: JSONObject
        get() = mUserInfo

    var mySeatIndex: Int
        get() = mSeatIndex
        set(value) {
            mSeatIndex = value
        }

    var myMatchStateId: Int
        get() = mMatchStateId
        set(value) {
            mMatchStateId = value
        }

    val gameMatchIndexes: JSONArray
        get() = mGameMatchIndexes
    val gameMatchPlayers: JSONObject
        get() = mGameMatchPlayers
    val gameMatchItems: JSONObject
        get() = mGameMatchItems
    val roundActionHistory: ArrayList<RoundTurnItem>
        get() = mRoundActionHistory

    /**
     * Empty by default; a subclass may override them to keep the listeners it fires from its
     * hooks.
     */
    open fun setOnFireDetected(eventListener: OnFireEventListener) {}
    open fun setOnFireUserJoined(eventListener: OnFireEventListener) {}
    open fun setOnFireGameState(eventListener: OnFireEventListener) {}
    open fun setOnFireGamePlay(eventListener: OnFireEventListener) {}
    open fun setOnFireRoomChat(eventListener: OnFireEventListener) {}
    open fun setOnFireRejected(eventListener: OnFireEventListener) {}
    open fun setOnFireUserLeft(eventListener: OnFireEventListener) {}

    /**
     * Copies each cookie from App.LocalCookieStore into an OkHttp Cookie, keeping name, value,
     * domain, the secure flag, path and expiry when present, and stores the list in a persistent
     * jar under one URL taken from a string resource.
     */
    private fun makeCookieJar(): PersistentCookieJar {
        val cookieJar: PersistentCookieJar = PersistentCookieJar(
            SetCookieCache(),
            SharedPrefsCookiePersistor(App.context)
        )
        val listCookie: MutableList<Cookie> = ArrayList<Cookie>()
        if (App.LocalCookieStore.cookies != null) {
            for (cookie in App.LocalCookieStore.cookies) {
                val cookieAddObj: Cookie.Builder = Cookie.Builder().name(cookie.name).value(cookie.value).domain(cookie.domain)
                if (cookie.isSecure) cookieAddObj.secure()
                if (cookie.path != null) cookieAddObj.path(cookie.path)
                // expiryDate.time is milliseconds since the epoch, which is the unit expiresAt
                // takes.
                if (cookie.expiryDate != null) cookieAddObj.expiresAt(cookie.expiryDate.time)
                listCookie.add(cookieAddObj.build())
            }
        }

        // If the resource does not parse as a URL, HttpUrl.parse returns null and !! throws;
        // createConnection catches that and calls onRejected.
        val myUrl: HttpUrl = HttpUrl.parse(mActivity!!.getString(R.string.google_play_store_app_policy_url))!!
        cookieJar.saveFromResponse(myUrl, listCookie)
        return cookieJar
    }

    /**
     * A cached socket is returned as is, so a different roomInfo passed later has no effect until
     * destroyConnection clears it.
     */
    private fun makeSocket(roomInfo: JSONObject): Socket? {
        if (mSocket != null)
            return mSocket

        val isUnsafeMode: Boolean = AppConfig.current.getApiItemAsBoolean("unsafe")
        // A non-numeric "bot_timeout" makes toLong throw NumberFormatException, which reaches
        // onRejected through createConnection.
        val SOCKET_TIMEOUT: Long = AppConfig.current.getApiItem("bot_timeout").toLong() // in seconds

        // Create a trust manager that does not validate certificate chains
        val trustAllCerts: Array<TrustManager> = arrayOf<TrustManager>(
            @SuppressLint("CustomX509TrustManager")
            object : X509TrustManager {
                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return arrayOf()
                }

                @SuppressLint("TrustAllX509TrustManager")
                override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
                }

                @SuppressLint("TrustAllX509TrustManager")
                override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
                }
            }
        )

        // Install the all-trusting trust manager in unsafe mode, the trusted key store otherwise
        val sslContext: SSLContext = SSLContext.getInstance(ConstVariables.SSLContext_TLS)

        var trustManager: X509TrustManager = (trustAllCerts[0] as X509TrustManager);
        if (isUnsafeMode)
            sslContext.init(null, trustAllCerts, SecureRandom())
        else {
            // The key store from App.getTrustedKeyStore seeds a factory of the platform's default
            // algorithm, and the SSL context is initialised with that factory's managers.
            val trustedKeyStore: KeyStore = App.getTrustedKeyStore()
            val trustManagerFactory: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(trustedKeyStore)
            sslContext.init(null, trustManagerFactory.getTrustManagers(), SecureRandom())
            // OkHttp needs the X509TrustManager that matches the socket factory, so the first
            // manager from the same factory is used.
            trustManager = (trustManagerFactory.getTrustManagers()[0] as X509TrustManager);
        }

        // Create an ssl socket factory with the chosen trust manager
        val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
        if (isUnsafeMode)
            okHttpClientBuilder.hostnameVerifier(NoopHostnameVerifier.INSTANCE)
        // Connect uses the global CONNECT_TIMEOUT while reads and writes use the configured bot
        // timeout; failed connections are retried by OkHttp.
        val okHttpClient: OkHttpClient = okHttpClientBuilder
            .cookieJar(makeCookieJar())
            .retryOnConnectionFailure(true)
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(SOCKET_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(SOCKET_TIMEOUT, TimeUnit.SECONDS)
            .sslSocketFactory(
                sslContext.getSocketFactory(),
                trustManager
            )
            .build()

        // NOTE: Standard stakes have fixed ports, any other stake uses "80" followed by the stake in thousands
        val requiredBalance: Double = roomInfo.getDouble("required_balance");
        // The stake in thousands is truncated to an Int: 20000 gives 20 and port 7020, 5500 gives
        // 5 and port 7005, 30000 is not listed so it becomes "80" + "30" and port 8030.
        var PORT_NUMBER = when ((requiredBalance / 1000).toInt()) {
            //@formatter:off
            5 -> 7005
            10 -> 7010
            20 -> 7020
            50 -> 7050
            100 -> 7100
            else -> ("80" + (requiredBalance / 1000).toInt()).toInt()
            //@formatter:on
        }

        // * Changing ePort Number for dev-API projects
        if (AppConfig.isApiRunatDevMode) PORT_NUMBER = 8080

        // The address is built by UrlHelper.botUrl from the room id, as "room-<id>", and the
        // chosen port.
        val SOCKET_URL: String = UrlHelper.botUrl("room-" + roomInfo.getInt("id"), PORT_NUMBER)

        // Create a new socket with the configured client
        val options: IO.Options = IO.Options().apply {
            // forceNew and secure come from configuration, and the same OkHttp client serves both
            // transports, so polling and websocket share cookies, TLS and timeouts; Socket.IO
            // starts with polling and then upgrades to websocket.
            forceNew = AppConfig.current.getApiItemAsBoolean("bot_forceNew")
            secure = AppConfig.current.getApiItemAsBoolean("bot_secure")
            callFactory = okHttpClient
            webSocketFactory = okHttpClient
            transports = arrayOf("polling", "websocket")
        }

        // IO.socket only creates the client; nothing is sent until connect() is called in
        // createConnection.
        mSocket = IO.socket(URI(SOCKET_URL), options);
        return mSocket
    }

    /**
     * The fields are assigned before makeSocket because makeCookieJar reads mActivity; a room with
     * capacity 6 adds six false flags and RoundTurnItem(0) to RoundTurnItem(5).
     */
    fun createConnection(activity: Activity, roomInfo: JSONObject) {
        // Keep the activity, the room and the logged user
        this.mActivity = activity
        this.mRoomInfo = roomInfo
        this.mUserInfo = App.getLoggedUser()

        // One entry per seat
        for (xSeat in 0 until roomInfo.getInt("capacity")) {
            mGameMatchIndexes.put(false)
            mRoundActionHistory.add(RoundTurnItem(xSeat))
        }

        try {
            mSocket = makeSocket(roomInfo)

            // All listeners are registered before connect() so events that arrive right after
            // connecting are not missed.
            mSocket!!.on(Socket.EVENT_DISCONNECT, onDisconnect)
            mSocket!!.on(Socket.EVENT_CONNECT_ERROR, onConnectError)

            // * Casino-like Events
            mSocket!!.on("detected", _on_Detected)
            mSocket!!.on("game_state", _on_GameState)
            mSocket!!.on("game_play", _on_GamePlay)
            mSocket!!.on("room_chat", _on_RoomChat)
            mSocket!!.on("user_joined", _on_UserJoined)
            mSocket!!.on("user_left", _on_UserLeft)
            mSocket!!.connect()
        } catch (xErr: Exception) {
            // Any failure while building or wiring the socket is passed to onRejected as the
            // exception, and the connection is not attempted.
            onRejected(xErr)
        }
    }

    /**
     * Passes the raw argument array, so onRejected may receive either an Exception or an Array.
     */
    private val onDisconnect = Emitter.Listener { args -> mActivity!!.runOnUiThread { onRejected(args) } }

    /**
     * Shows a toast, prints and logs the error, then rejects with the whole argument array.
     */
    private val onConnectError = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            App.showToast(R.string.bot_connection_error)
            (args[0] as Exception).printStackTrace()
            Log.d("GameBotAbstract-socket", args.toString())
            onRejected(args)
        }
    }

    private val _on_Detected = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                // The flag is set before the hook runs, so it stays true even if onDetected
                // throws.
                isSocketDetected = true
                onDetected(args[0] as JSONObject)
            } catch (xErr: Exception) {
                onRejected(xErr)
            }
        }
    }

    /**
     * Each event handler casts the first argument to JSONObject; a failed cast or an exception
     * from the hook is routed to onRejected instead of escaping on the UI thread.
     */
    private val _on_UserJoined = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onUserJoined(args[0] as JSONObject)
            } catch (xErr: Exception) {
                onRejected(xErr)
            }
        }
    }

    private val _on_GameState = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onGameState(args[0] as JSONObject)
            } catch (xErr: Exception) {
                onRejected(xErr)
            }
        }
    }

    private val _on_GamePlay = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onGamePlay(args[0] as JSONObject)
            } catch (xErr: Exception) {
                onRejected(xErr)
            }
        }
    }

    private val _on_RoomChat = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onRoomChat(args[0] as JSONObject)
            } catch (xErr: Exception) {
                onRejected(xErr)
            }
        }
    }

    private val _on_UserLeft = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onUserLeft(args[0] as JSONObject)
            } catch (xErr: Exception) {
                onRejected(xErr)
            }
        }
    }

    /**
     * Does nothing when no socket exists; otherwise every event name used here is detached before
     * disconnect, and clearing mSocket makes the next makeSocket call build a new client.
     */
    fun destroyConnection() {
        mSocket?.also { socket ->
            isSocketDetected = false
            socket.off(Socket.EVENT_CONNECT)
            socket.off(Socket.EVENT_DISCONNECT)
            socket.off(Socket.EVENT_CONNECT_ERROR)
            socket.off("detected")
            socket.off("game_state")
            socket.off("game_play")
            socket.off("room_chat")
            socket.off("user_joined")
            socket.off("user_left")
            socket.disconnect()
            this.mSocket = null
        }
    }

    /**
     * id() is null while the socket is not connected; the data is then dropped silently rather
     * than queued.
     */
    fun sendUserJoined(data: JSONObject) {
        mSocket?.also {
            if (it.id() == null)
                return // * Taken precautions
            it.emit("user_joined", data)
        }
    }

    fun sendGameState(data: JSONObject) {
        mSocket?.also {
            if (it.id() == null)
                return // * Taken precautions
            it.emit("game_state", data)
        }
    }

    fun sendGamePlay(data: JSONObject) {
        mSocket?.also {
            if (it.id() == null)
                return // * Taken precautions
            it.emit("game_play", data)
        }
    }

    /**
     * Each send method emits under the same event name that createConnection listens for, so both
     * directions share one channel per event.
     */
    fun sendRoomChat(data: JSONObject) {
        mSocket?.also {
            if (it.id() == null)
                return // * Taken precautions
            it.emit("room_chat", data)
        }
    }

    //region [ Intercept UI Thread Methods ]

    @Throws(JSONException::class)
    protected open fun onGameState(data: JSONObject) {}
    @Throws(JSONException::class)
    protected open fun onDetected(data: JSONObject) {}
    @Throws(JSONException::class)
    protected open fun onUserJoined(data: JSONObject) {}
    protected open fun onGamePlay(data: JSONObject) {}
    protected open fun onRoomChat(data: JSONObject) {}
    @Throws(JSONException::class)
    protected open fun onUserLeft(data: JSONObject) {}
    /**
     * Called on the UI thread, except when createConnection's catch calls it directly; the
     * argument is an Exception or the listener's argument array.
     */
    protected open fun onRejected(any: Any) {}
}
