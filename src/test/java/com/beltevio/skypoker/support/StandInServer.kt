package com.beltevio.skypoker.support

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in game server from stubs/server once per JVM, on a free port, and stops it when the
 * JVM ends. Its address is what a user types into the login page's host field.
 */
object StandInServer {
    private val process: Process = ProcessBuilder("node", File("stubs/server/server.js").absolutePath, "0")
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

    val port: Int = process.inputStream.bufferedReader().readLine()
        ?.removePrefix("listening ")?.trim()?.toIntOrNull()
        ?: error("the stand-in server did not start")

    val host: String get() = "127.0.0.1:$port"

    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            process.destroy()
            process.waitFor(5, TimeUnit.SECONDS)
        })
    }
}
