/*
 * Shows or hides the status and navigation bars for an activity, using the insets controller on
 * API 30 and up and system UI visibility flags below. On older versions the flags are replaced as
 * a whole, so any other flag set on the decor view is lost on each call.
 */
package com.pelvovan.hub

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsetsController

/**
 * Fullscreen (immersive) handling for hub activities.
 */
object Immersive {

    /** Fullscreen: hide the top + bottom bars and let the page have everything (immersive,
     *  so an edge-swipe shows them briefly). */
    fun apply(a: Activity, on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without an insets controller nothing changes.
            val c = a.window.insetsController ?: return
            if (on) {
                c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                c.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
            } else c.show(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
        } else {
            // The light status bar flag is kept in both states.
            @Suppress("DEPRECATION")
            a.window.decorView.systemUiVisibility = (if (on)
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
            else 0) or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
