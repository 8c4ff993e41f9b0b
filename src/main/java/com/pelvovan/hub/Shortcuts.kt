/*
 * Hardware keyboard shortcuts: F11 toggles fullscreen, Esc leaves it, Ctrl+, opens settings, F5 or
 * Ctrl+R reloads, Ctrl+W closes the open store and Ctrl+F searches the store list.
 */
package com.pelvovan.hub

import android.view.KeyEvent

object Shortcuts {
    fun of(keyCode: Int, ctrl: Boolean, shift: Boolean, alt: Boolean): String? {
        if (shift || alt) return null
        return when {
            keyCode == KeyEvent.KEYCODE_F11 && !ctrl -> "fullscreen"
            keyCode == KeyEvent.KEYCODE_ESCAPE && !ctrl -> "esc"
            keyCode == KeyEvent.KEYCODE_F5 && !ctrl -> "reload"
            !ctrl -> null
            keyCode == KeyEvent.KEYCODE_COMMA -> "settings"
            keyCode == KeyEvent.KEYCODE_R -> "reload"
            keyCode == KeyEvent.KEYCODE_W -> "close"
            keyCode == KeyEvent.KEYCODE_F -> "search"
            else -> null
        }
    }
}
