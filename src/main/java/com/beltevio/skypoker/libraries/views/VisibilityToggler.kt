/*
 * Swaps a form view for a progress bar or back, so that one is shown while the other is hidden.
 * From API level 13 (HONEYCOMB_MR2) up, both views fade over the platform's short animation time.
 * On older versions the visibilities are just switched.
 */
package com.beltevio.skypoker.libraries.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.view.View
import android.widget.ProgressBar

class VisibilityToggler(val context: Context, val res: Resources) {

    /**
     * Passing true shows progress and hides the form, and false does the reverse.
     */
    public fun showProgressBar(show: Boolean, form: View, progress: ProgressBar) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // This is the system's short animation duration in milliseconds.
            val shortAnimTime = res.getInteger(android.R.integer.config_shortAnimTime).toLong()

            // Visibility is set before the fade starts, so a form being hidden is GONE at once and
            // its fade cannot be seen.
            form.visibility = if (show) View.GONE else View.VISIBLE
            form.animate().setDuration(shortAnimTime).alpha(
                    (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The end listener sets the visibility again, so the view ends in the
                    // requested state once the fade finishes.
                    form.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

            progress.visibility = if (show) View.VISIBLE else View.GONE
            progress.animate().setDuration(shortAnimTime).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    progress.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        } else {
            progress.visibility = if (show) View.VISIBLE else View.GONE;
            form.visibility = if (show) View.GONE else View.VISIBLE;
        }
    }
}
