/*
 * Puts the window into sticky immersive fullscreen, with the status and navigation bars hidden and
 * content laid out as if they were absent. The constructor registers this object as the decor
 * view's visibility listener. run() applies the combined flags only when the current flags differ.
 * After a change that leaves them different, the listener clears isFlagHideSystemUI one second
 * later.
 */
package com.beltevio.skypoker.libraries.views

import android.os.Handler
import android.view.View
import android.view.Window

class SystemUiVisibilityHider(w: Window) : View.OnSystemUiVisibilityChangeListener {
    private var window: Window
    private var isFlagHideSystemUI: Boolean = false
    private var flagHideSystemUI: Int = 0

    init {
        // The LAYOUT_* flags keep content sized for the full screen, so it does not jump when the
        // bars appear or hide. IMMERSIVE_STICKY lets a swipe show the bars briefly and then hides
        // them again.
        flagHideSystemUI = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) // hide nav bar

        window = w
        window.decorView.setOnSystemUiVisibilityChangeListener(this)
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {

        val decorView = window.decorView
        // This is an exact equality test, so any extra or missing bit counts as a change.
        if (decorView.systemUiVisibility != flagHideSystemUI) {

            // The no-argument Handler posts to the looper of the thread that runs this callback.
            Handler().postDelayed({
                isFlagHideSystemUI = false
            }, 1000)
        }
    }

    fun run() {
        val decorView = window.decorView
        if (decorView.systemUiVisibility != flagHideSystemUI) {
            isFlagHideSystemUI = true
            decorView.systemUiVisibility = flagHideSystemUI
        }
    }
}
