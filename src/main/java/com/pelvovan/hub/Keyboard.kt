/*
 * Hides the soft keyboard using the given view's window token, or the activity's decor view's when
 * the view is null or has none.
 */
package com.pelvovan.hub

import android.app.Activity
import android.content.Context
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Dismiss the soft keyboard.
 */
object Keyboard {

    fun hide(a: Activity, v: View?) {
        val imm = a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // v and the window can both be token-less by dismiss time (a detached view, a
        // window not yet attached); there is nothing to dismiss against then, so stop.
        val token: IBinder = (v ?: a.window.decorView).windowToken
            ?: a.window.decorView.windowToken ?: return
        // Flag 0 hides the keyboard however it was shown.
        imm.hideSoftInputFromWindow(token, 0)
    }
}
