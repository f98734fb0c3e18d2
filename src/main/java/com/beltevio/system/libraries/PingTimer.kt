package com.beltevio.system.libraries

import android.os.Handler

import com.beltevio.system.core.OnFireEventListener

/**
 * A simple timer that "pings" at regular intervals (delay).
 * Useful for tasks that need to be performed periodically while the timer is running.
 */
class PingTimer {
    /**
     * The no-argument Handler binds to the calling thread's Looper. The timer must be created on a
     * thread that has one, and pings run on that thread.
     */
    private val _Handler: Handler = Handler()
    private val _Runnable = object : Runnable {
        var time: Long = 0L
        var delay: Long = 1L // Default delay in seconds

        override fun run() {
            // Adds one second per tick whatever the delay, so timeSeconds equals elapsed seconds
            // only when the delay is 1.
            time += 1000 // Increment time by 1 second (1000 ms)
            if(_Running){
                _EventListener?.onFire(null, this) // Call onFire with the current Runnable instance
                start() // Re-schedule the runnable
            }

        }

        fun start() {
            _Handler.postDelayed(this, delay * 1000) // Convert delay to milliseconds
        }
    }
    private var _EventListener: OnFireEventListener? = null
    private var _Running = false

    /**
     * Sets the [OnFireEventListener] to receive ping events.
     * @param eventListener The listener to be notified on each ping.
     */
    fun setOnFireEventListener(eventListener: OnFireEventListener) {
        _EventListener = eventListener
    }

    /**
     * Starts the ping timer and schedules the next ping.
     * @param delayInSeconds The interval in seconds between pings. Defaults to 1 second.
     */
    fun start(delayInSeconds: Long = 1) {
        _Running = true
        _Runnable.delay = delayInSeconds
        _Runnable.start() // Start the runnable to post it to the handler queue
    }

    /**
     * Stops the ping timer without resetting the accumulated time.
     * To resume, call [start] again.
     */
    fun stop() {
        _Running = false
        // Removes every pending post of this runnable, so it also ends extra chains started by
        // repeated start calls.
        _Handler.removeCallbacks(_Runnable) // Explicitly remove any pending runnables
    }

    /**
     * Gets the accumulated time of the timer in seconds.
     * @return The accumulated time, in seconds.
     */
    val timeSeconds: Long
        get() {
            // Time accumulates across stop/start calls.
            return _Runnable.time / 1000
        }
}
