/*
 * Base for the hub's screens: it reads HubSettings on create and on every resume to apply
 * orientation, fullscreen and keep-screen-on, and recreates itself when the stored language no
 * longer matches the one captured in attachBaseContext. Activity results and permission requests
 * go to callbacks held in two maps, keyed by codes from one shared counter and removed as they
 * fire. Touch dispatch releases focus from a text field or WebView when a tap lands where typing
 * cannot go on, and key dispatch turns Shortcuts.of actions into fullscreen, settings or subclass
 * handling.
 */
package com.pelvovan.hub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText

/**
 * Base activity of the hub: language, orientation, fullscreen and keep-screen-on
 * settings, activity results and permission requests by callback, focus release on
 * outside taps and keyboard shortcuts.
 */
abstract class HubActivity : Activity() {

    /**
     * Language read before the base context is wrapped; onResume compares it with the current
     * setting to detect a change since this instance was created.
     */
    private var langAtCreate: String? = null

    override fun attachBaseContext(base: Context) {
        langAtCreate = HubSettings(base).language
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.light(this)
        applyOrientation()
    }

    override fun onResume() {
        super.onResume()
        // A changed language needs a fresh wrapped context, so the activity recreates and skips
        // the rest; the new instance applies the settings itself.
        if (langAtCreate != HubSettings(this).language) {
            recreate()
            return
        }
        applyFullscreen()
        applyOrientation()
        applyKeepScreenOn()
    }

    // Applies the orientation chosen in the hub settings.
    fun applyOrientation() {
        requestedOrientation = Orientation.of(HubSettings(this).orientation)
    }

    /** Subclasses returning true keep the screen lit while the keep-screen-on setting
     *  is enabled. Elsewhere the user's lock-screen timeout stays authoritative. */
    open fun storeOnScreen(): Boolean = false

    /**
     * The flag is cleared in the else branch so switching the setting off, or a subclass returning
     * false, takes effect on the next resume.
     */
    fun applyKeepScreenOn() {
        if (storeOnScreen() && HubSettings(this).keepScreenOn) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // ---- external-app results ----

    private val results = HashMap<Int, (Int, Intent?) -> Unit>()
    /**
     * Shared by startForResult and withPermission so the two maps never get the same code: a
     * result request may take 7100 and a following permission request 7101.
     */
    private var nextRc = 7100

    fun startForResult(i: Intent, cb: (Int, Intent?) -> Unit): Boolean {
        val rc = nextRc++
        results[rc] = cb
        // If launching throws, e.g. no app handles the intent, the callback is removed again and
        // false tells the caller no result will come.
        return try {
            startActivityForResult(i, rc); true
        } catch (e: Exception) { results.remove(rc); false }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Removing before invoking makes each callback fire at most once; a code not in the map is
        // ignored.
        results.remove(requestCode)?.invoke(resultCode, data)
    }

    // ---- permission requests ----
    private val perms = HashMap<Int, (Boolean) -> Unit>()

    fun withPermission(perm: String, cb: (granted: Boolean) -> Unit) {
        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            cb(true); return
        }
        val rc = nextRc++
        perms[rc] = cb
        requestPermissions(arrayOf(perm), rc)
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults counts as denied; only the first entry is read because exactly one
        // permission is requested.
        perms.remove(requestCode)?.invoke(
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        )
    }

    // ---- fullscreen / immersive ----

    protected var focusSink: android.view.View? = null

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyFullscreen()
    }

    fun applyFullscreen() = Immersive.apply(this, HubSettings(this).fullscreen)

    /** Flips the fullscreen setting and applies it; bound to the "fullscreen" shortcut. */
    fun toggleFullscreen() {
        // Stored before applying because applyFullscreen reads the value back from HubSettings.
        val s = HubSettings(this)
        s.fullscreen = !s.fullscreen
        applyFullscreen()
        onChromeChanged()
    }

    /** Hook called after fullscreen has been toggled. */
    open fun onChromeChanged() {}

    /** Per-activity shortcut handler; returns true when the action was handled. */
    open fun onShortcut(action: String): Boolean = false

    // Release focus when the user taps outside the focused view somewhere that cannot
    // accept keystrokes, decided on the view under the finger (see [typingTargetAt]):
    //  - a focused native field keeps focus only when another native field is tapped;
    //  - a focused WebView keeps focus when a native field or a WebView is tapped.
    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        // Only the start of a gesture is examined, and the event is always passed on afterwards,
        // so the tap still reaches its view after any focus change.
        if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
            val cur = focused()
            if (cur != null && cur !== focusSink) {
                val curIsNative = cur is android.widget.EditText
                if (curIsNative || cur is android.webkit.WebView) {
                    val tx = ev.rawX.toInt()
                    val ty = ev.rawY.toInt()
                    if (!hit(cur, tx, ty)) {
                        val target = typingTargetAt(window.decorView, tx, ty)
                        val targetIsNative = target is android.widget.EditText
                        // Example: a focused EditText and a tap on a WebView gives a non-native
                        // target, so focus drops; a tap on another EditText leaves focus to move
                        // with the tap.
                        if (curIsNative && !targetIsNative) {
                            dropFocus()
                        } else if (cur is android.webkit.WebView && target == null) {
                            dropFocus()
                        }
                        // webview -> native field or webview: leave focus to the tap itself
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Focus goes to focusSink first, when set, so it has a known owner; clearFocus then matters
     * only for a view still holding focus, as when there is no sink. The keyboard is hidden
     * against the old focus, or the sink if none was found.
     */
    fun dropFocus() {
        val cur = focused()
        focusSink?.let {
            it.isFocusableInTouchMode = true
            it.requestFocus()
        }
        if (cur != null && cur !== focusSink) cur.clearFocus()
        Keyboard.hide(this, cur ?: focusSink)
    }

    /** The view that currently owns focus, falling back to a walk of the view tree
     *  when the window reports none. */
    fun focused(): android.view.View? {
        currentFocus?.let { return it }
        return findFocused(window.decorView)
    }

    /**
     * Depth-first in child order; the first focused view found wins, null when none.
     */
    private fun findFocused(v: android.view.View): android.view.View? {
        if (v.isFocused) return v
        if (v is android.view.ViewGroup) {
            for (i in 0 until v.childCount) {
                findFocused(v.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun hit(v: android.view.View, x: Int, y: Int): Boolean {
        val r = android.graphics.Rect()
        if (!v.isShown || !v.getGlobalVisibleRect(r)) return false
        // Screen coordinates, to match the raw position of the touch event.
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        // Uses the full bounds on screen, not just the visible part: a view at (100, 200) sized 50
        // by 40 is hit for x 100..149 and y 200..239.
        return x >= loc[0] && x < loc[0] + v.width &&
               y >= loc[1] && y < loc[1] + v.height
    }

    /** The topmost shown EditText or WebView under the given screen point, or null. */
    private fun typingTargetAt(v: View, x: Int, y: Int): View? {
        // A view missing the point prunes its whole subtree, so children lying outside their
        // parent's bounds are never found.
        if (!v.isShown || !hit(v, x, y)) return null
        if (v is EditText || v is WebView) return v
        if (v is ViewGroup) {
            // Walked last to first because later children draw on top, so the topmost match wins.
            for (i in v.childCount - 1 downTo 0) {
                typingTargetAt(v.getChildAt(i), x, y)?.let { return it }
            }
        }
        return null
    }
    
    /** Keyboard shortcuts, handled before the focused view sees the key. */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN) {
            val action = Shortcuts.of(e.keyCode, e.isCtrlPressed, e.isShiftPressed, e.isAltPressed)
            // "fullscreen" and "settings" are always consumed; "esc" is consumed only while
            // fullscreen is on, otherwise it goes on to normal dispatch.
            when (action) {
                "fullscreen" -> { toggleFullscreen(); return true }
                "esc" -> if (HubSettings(this).fullscreen) { toggleFullscreen(); return true }
                "settings" -> {
                    // Gated so it can never bypass the lock screen; the key is
                    // absorbed either way.
                    if (this !is SettingsActivity && HubLock.isOpen(this)) {
                        Ui.settings(this)
                    }
                    return true
                }
            }
            // Subclasses see every other action but never "esc"; an action they decline falls
            // through to normal key dispatch.
            if (action != null && action != "esc" && onShortcut(action)) return true
        }
        return super.dispatchKeyEvent(e)
    }

}
