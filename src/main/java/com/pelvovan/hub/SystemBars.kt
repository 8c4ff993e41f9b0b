/*
 * Gives an activity's status bar the Ui.STATUS_BAR color and switches its icons to the dark style.
 */
package com.pelvovan.hub

import android.app.Activity
import androidx.core.view.WindowCompat

/** Pale status bar with dark icons. */
object SystemBars {
    fun light(a: Activity) {
        a.window.statusBarColor = Ui.STATUS_BAR
        val ins = WindowCompat.getInsetsController(a.window, a.window.decorView)
        ins.isAppearanceLightStatusBars = true
    }
}
