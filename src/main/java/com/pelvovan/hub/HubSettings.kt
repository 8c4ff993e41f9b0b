/*
 * Typed access to the hub's preferences: each property reads the file on every get, so any new
 * HubSettings sees the latest stored value, and writes on every set. Writes use apply except
 * language, which uses commit; language and orientation check what they read and fall back to a
 * default.
 */
package com.pelvovan.hub

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide preferences, kept in their own "hub-settings" preferences file.
 */
class HubSettings(private val ctx: Context) {

    private val p = ctx.getSharedPreferences("hub-settings", Context.MODE_PRIVATE)

    /** Whether web pages may offer to save passwords. Default on. */
    var offerSavePasswords: Boolean
        get() = p.getBoolean("offerSavePasswords", true)
        set(v) { p.edit().putBoolean("offerSavePasswords", v).apply() }

    /** Click the login button automatically. Default off. */
    var autoClickLogin: Boolean
        get() = p.getBoolean("autoClickLogin", false)
        set(v) { p.edit().putBoolean("autoClickLogin", v).apply() }

    /** Ask for the device credential when the hub starts (see [HubLock]). Default off. */
    var startupLock: Boolean
        get() = p.getBoolean("startupLock", false)
        set(v) { p.edit().putBoolean("startupLock", v).apply() }

    /** Interface language. Default is "system"; values not in [Lang.CHOICES] fall
     *  back to it. */
    var language: String
        get() = p.getString("language", "system").takeIf { it in Lang.CHOICES } ?: "system"
        // Synchronous so the value is stored before the activity recreates.
        set(v) { p.edit().putString("language", v).commit() }

    /** Hide the status and navigation bars. Off by default. */
    var fullscreen: Boolean
        get() = p.getBoolean("fullscreen", false)
        set(v) { p.edit().putBoolean("fullscreen", v).apply() }

    /** Collapse the side navigation. Off by default. */
    var sidebarCollapsed: Boolean
        get() = p.getBoolean("sidebarCollapsed", false)
        set(v) { p.edit().putBoolean("sidebarCollapsed", v).apply() }

    /** Keep the screen on in activities that opt in through storeOnScreen(). On by default. */
    var keepScreenOn: Boolean
        get() = p.getBoolean("keepScreenOn", true)
        set(v) { p.edit().putBoolean("keepScreenOn", v).apply() }

    /** Pull-to-refresh. Off by default. */
    var pullToRefresh: Boolean
        get() = p.getBoolean("pullToRefresh", false)
        set(v) { p.edit().putBoolean("pullToRefresh", v).apply() }

    /**
     * ORIENTATIONS is also the list the orientation getter checks stored values against.
     */
    companion object {
        /** The allowed orientation choices, as understood by [Orientation]. */
        val ORIENTATIONS = listOf("auto", "landscape", "portrait")
    }

    /** Stored orientation; when none valid is stored, the device default applies:
     *  two-pane gets landscape, single-panel gets auto. */
    var orientation: String
        get() {
            // Checked on read, not on write: a stored "sideways" reads back as
            // defaultOrientation(), as does a missing key.
            val v = p.getString("orientation", null)
            return if (v != null && v in ORIENTATIONS) v else defaultOrientation()
        }
        set(v) { p.edit().putString("orientation", v).apply() }

    /**
     * Depends on the R.bool.two_pane resource, so the default can differ with the device's
     * resource configuration; true gives "landscape".
     */
    fun defaultOrientation(): String =
        if (ctx.resources.getBoolean(R.bool.two_pane)) "landscape" else "auto"
}
