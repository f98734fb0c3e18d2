/*
 * Signs the player up and then in while being constructed, keeping the login's session cookie and
 * user id. `join` then opens a socket.io connection to one room with that cookie, and every
 * listened event lands in the shared `events` queue. `sit`, `play` and `chat` emit on that socket,
 * so they need `join` first, and `next` drains the queue in arrival order. All waits end after 20
 * seconds with an AssertionError.
 */
package com.beltevio.skypoker.support

import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/**
 * Another user of the stand-in server, outside the app: signs up and in over its HTTPS API and, at a
 * table, plays through its own socket.io connection with its own session cookie.
 */
class OtherPlayer(val username: String, password: String = "secret9") {
    companion object {
        private val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        /**
         * One client shared by all players: `post` uses it directly, and `join` hands it to
         * socket.io for both polling and websocket traffic, so both get these TLS settings.
         */
        val client: OkHttpClient = OkHttpClient.Builder()
            .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .build()

        /** POSTs a form to the stand-in API; returns the session cookie and the JSON reply. */
        fun post(path: String, cookie: String?, vararg fields: Pair<String, String>): Pair<String, JSONObject> {
            val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
            val request = Request.Builder().url("https://${StandInServer.host}/api/$path").post(body)
            if (cookie != null) request.header("Cookie", cookie)
            client.newCall(request.build()).execute().use { response ->
                val sid = response.header("Set-Cookie")!!.substringBefore(';')
                return Pair(sid, JSONObject(response.body()!!.string()))
            }
        }
    }

    val cookie: String
    val id: Int
    /**
     * Filled by the socket's listener callbacks and emptied by `next`, possibly on different
     * threads, hence a blocking queue.
     */
    val events = LinkedBlockingQueue<Pair<String, JSONObject>>()
    private var socket: Socket? = null

    init {
        // The sign-up reply is discarded, though `post` still insists on a Set-Cookie header in
        // it.
        post("auth/signup", null, "username" to username, "password" to password)
        val (sid, reply) = post("auth/login", null, "username" to username, "password" to password)
        cookie = sid
        id = reply.getJSONObject("data").getJSONObject("user").getInt("id")
    }

    /** Joins a room as an observer, as the app does on `detected`. */
    fun join(roomId: Int) {
        val options = IO.Options().apply {
            callFactory = client
            webSocketFactory = client
            // A new connection for each join, not one shared with other sockets to the same
            // server.
            forceNew = true
            extraHeaders = mapOf("Cookie" to listOf(cookie))
        }
        socket = IO.socket("https://${StandInServer.host}/room-$roomId", options).apply {
            // Listeners are attached before `connect`, so an early `detected` is already queued.
            for (name in listOf("detected", "user_joined", "game_state", "game_play", "room_chat", "user_left")) {
                on(name) { args -> events.add(Pair(name, args[0] as JSONObject)) }
            }
            connect()
        }
        val detected = next("detected")
        // Answers the room's `detected` with its `gmatch` object as `user_joined`.
        socket!!.emit("user_joined", detected.getJSONObject("gmatch"))
    }

    fun sit(seat: Int, balance: Double) =
        emit("game_state", JSONObject().put("seat_index", seat).put("user_balance", balance).put("state_id", 2))

    fun play(actionId: Int, money: Double = 0.0) = emit("game_play", JSONObject().put("action_id", actionId).put("money", money))

    fun chat(message: String) = emit("room_chat", JSONObject().put("id", id).put("name", username).put("message", message))

    fun leave() {
        socket?.disconnect()
    }

    /**
     * Throws a NullPointerException if called before `join`.
     */
    private fun emit(event: String, data: JSONObject) {
        socket!!.emit(event, data)
    }

    /** The next event of that name (a game_play: of that gmethod) that passes [test]; earlier ones are dropped. */
    fun next(name: String, gmethod: String? = null, test: (JSONObject) -> Boolean = { true }): JSONObject {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            // An empty poll only loops back to the deadline check. Every event taken but not
            // matched, of any name, is gone for later calls.
            val (event, data) = events.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (event == name && (gmethod == null || data.optString("gmethod") == gmethod) && test(data)) return data
        }
        throw AssertionError("$username got no $name ${gmethod ?: ""}")
    }
}
