/*
 * Turns the horizontal ViewPager into a vertically paging one. Touch events are handed to the base
 * class with x and y swapped, so vertical drags look like horizontal ones to it, and are then
 * swapped back. The page transformer undoes the base class's horizontal slide and moves pages
 * vertically instead.
 */
package com.beltevio.skypoker.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

/**
 * A null context throws from the !! assertion.
 */
class MyVerticalViewPager(context: Context?, attrs: AttributeSet? = null) :
    ViewPager(context!!, attrs) {

    init {
        init()
    }

    override fun canScrollVertically(direction: Int): Boolean {
        // Calls the base class's horizontal check directly, because this class's own
        // canScrollHorizontally always returns false.
        return super.canScrollHorizontally(direction)
    }

    private fun init() {
        // Pages slide vertically
        setPageTransformer(true, VerticalPageTransformer())
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    private class VerticalPageTransformer : ViewPager.PageTransformer {

        override fun transformPage(view: View, position: Float) {
            val pageWidth = view.width
            val pageHeight = view.height

            if (position < -1) { // [-Infinity,-1)
                // This page is off-screen.
                view.alpha = 0f
            } else if (position <= 1) { // [-1,1]
                // Example: at position 0.5 on an 800-pixel-tall page, translationX is minus half
                // the width and translationY is 400, so the page sits half a screen below instead
                // of to the side.
                view.alpha = 1f

                // Counteract the default swipe

                view.translationX = pageWidth * -position

                // Set Y position to swipe in from top
                view.translationY = position * pageHeight

            } else { // (1,+Infinity]
                view.alpha = 0f
            }

        }
    }

    /**
     * Swaps the X and Y coordinates of your touch event.
     */
    private fun flipXY(ev: MotionEvent): MotionEvent {
        // Each coordinate is scaled onto the other axis, so applying the swap twice restores the
        // event. On a 200 by 400 view, (50, 300) becomes (150, 100) and then (50, 300) again.
        val width = width.toFloat()
        val height = height.toFloat()

        val swappedX = ev.y / height * width
        val swappedY = ev.x / width * height

        ev.setLocation(swappedX, swappedY)

        return ev
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The event is changed in place, so the second swap restores it for any later handler.
        val intercepted = super.onInterceptTouchEvent(flipXY(ev))
        flipXY(ev)
        return intercepted
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val intercepted = super.onTouchEvent(flipXY(ev))
        flipXY(ev)
        return intercepted
    }

    //disabling horizontal swipe
    override fun canScrollHorizontally(direction: Int): Boolean {
        return false
    }

}
