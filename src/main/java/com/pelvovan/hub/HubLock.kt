/*
 * Guards the hub behind the device's screen-lock credential: needed and isOpen combine the stored
 * startupLock setting with the in-memory unlocked flag, prompt asks for the credential, and
 * tryEnable and lockNow switch the lock on or re-arm it. On API 30 and up the prompt reports
 * through BiometricPrompt callbacks; below that it launches the system confirm-credential screen
 * and holds the callbacks until onConfirmResult is called with the outcome.
 */
package com.pelvovan.hub

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings

/**
 * Start-up lock backed by the device credential. Default OFF.
 *
 * Unlocked for the session once confirmed; the lock re-arms when the hub's
 * process is killed or through [lockNow].
 */
object HubLock {

    // Deliberately NOT persisted: unlocked = this SESSION has confirmed the credential.
    // The object lives for the whole process, so a field here is already per-session.
    @Volatile var unlocked = false

    const val RC_CONFIRM = 4712

    /** Lock only when both enabled and not yet held unlocked. */
    fun needed(ctx: Context): Boolean = HubSettings(ctx).startupLock && !unlocked

    /** Open when lock is disabled, or held unlocked. */
    fun isOpen(ctx: Context): Boolean = !needed(ctx)

    /**
     * True when a PIN, pattern or password is set; prompt and tryEnable branch on it.
     */
    fun deviceSecure(ctx: Context): Boolean =
        (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    /**
     * Prompt device credential; fire onOk when granted and onFail when denied/cancelled.
     */
    fun prompt(a: Activity, title: String, onOk: () -> Unit, onFail: () -> Unit) {
        // No screen lock means there is nothing to confirm against, so it confirms.
        if (!deviceSecure(a)) { onOk(); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Accepts a weak biometric or the device credential. Only success and error are
            // handled, so a rejected attempt that keeps the prompt open calls neither callback; a
            // cancel arrives as an error and so calls onFail, as does an exception from
            // authenticate.
            val bp = BiometricPrompt.Builder(a)
                .setTitle(title)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build()
            try {
                bp.authenticate(CancellationSignal(), a.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = onOk()
                        override fun onAuthenticationError(code: Int, msg: CharSequence) = onFail()
                    })
            } catch (e: Exception) { onFail() }
        } else {
            @Suppress("DEPRECATION")
            val intent = (a.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .createConfirmDeviceCredentialIntent(title, null)
            // No intent comes back when no credential is set, so this confirms, matching the check
            // at the top.
            if (intent == null) { onOk(); return }
            // Only one pending pair is held: a second prompt before the first result replaces it,
            // and the outcome must be delivered by calling onConfirmResult.
            pendingOk = onOk; pendingFail = onFail
            a.startActivityForResult(intent, RC_CONFIRM)
        }
    }

    private var pendingOk: (() -> Unit)? = null
    private var pendingFail: (() -> Unit)? = null
    fun onConfirmResult(ok: Boolean) {
        val cb = if (ok) pendingOk else pendingFail
        // Both are cleared before invoking, so each outcome fires once and a repeated result with
        // nothing pending does nothing.
        pendingOk = null; pendingFail = null
        cb?.invoke()
    }

    /**
     * Turn the lock on.
     */
    fun tryEnable(a: Activity, done: (Boolean) -> Unit) {
        if (!deviceSecure(a)) {
            // No screen lock: offer the security settings instead of a dead end.
            AlertDialog.Builder(a)
                .setTitle(R.string.lock_no_screenlock_title)
                .setMessage(R.string.lock_no_screenlock_msg)
                .setPositiveButton(R.string.lock_open_settings) { _, _ ->
                    try { a.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
                    catch (e: Exception) { /* no settings app to open; nothing to do */ }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            // done(false) is reported at once, before the user picks anything in the dialog; the
            // lock stays off either way.
            done(false); return
        }
        // On success the session is marked unlocked before startupLock is stored, so enabling
        // never locks out the user who just confirmed.
        prompt(a, a.getString(R.string.lock_confirm_title),
            onOk = {
                unlocked = true
                HubSettings(a).startupLock = true
                done(true)
            },
            onFail = { done(false) })
    }

    /**
     * Re-arm the hub lock NOW — but only when the start-up lock is enabled.
     *
     * With the lock disabled this does NOTHING except show a Toast and return false.
     * Setting [unlocked]=false there would claim a lock that does not exist.
     *
     * @return true if the hub was actually re-locked.
     */
    fun lockNow(a: Activity): Boolean {
        if (!HubSettings(a).startupLock) {
            android.widget.Toast.makeText(a,
                com.pelvovan.hub.R.string.lock_now_needs_lock, android.widget.Toast.LENGTH_SHORT).show()
            return false
        }
        unlocked = false
        return true
    }
}
