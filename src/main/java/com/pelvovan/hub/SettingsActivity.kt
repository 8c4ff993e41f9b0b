/*
 * Builds the app-wide settings screen in code: a fixed header bar above a scrollable body of
 * titled cards for language, display, sign-in, startup lock and auto sync, with most controls
 * writing to HubSettings and applying the change at once. The sync card is rebuilt by renderSync
 * from each SyncManager.Status delivered through statusL, which is registered at the end of
 * onCreate and removed in onDestroy. Sync and sign-in results arrive as string codes that
 * toastCode turns into a toast or, for decision and mass-change codes, into a confirmation dialog.
 * Backup and restore work runs on worker threads behind a non-cancelable busy dialog and reports
 * back through mainHandler, while onActivityResult routes picker, consent and credential results
 * by request code.
 */
package com.pelvovan.hub

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.pelvovan.hub.sync.GoogleAuth
import com.pelvovan.hub.sync.MIN_PASSWORD
import com.pelvovan.hub.sync.SyncLog
import com.pelvovan.hub.sync.SyncManager
import org.json.JSONArray

/** App-wide preferences (not per-store). Independent toggles per concern. */
class SettingsActivity : HubActivity() {
  /**
   * Kept as a field so the asynchronous callbacks in onLockSwitch can put the switch back when
   * enabling fails or disabling is cancelled.
   */
  private lateinit var lockSwitch: android.widget.Switch
  /**
   * Set while a lock enable or disable prompt is pending. Each callback resets isChecked before
   * clearing this flag, so the change listener that reset fires sees the flag still set and
   * returns without starting a second prompt.
   */
  private var lockBusy = false
  /**
   * Assigned only after the lock check in onCreate, so onDestroy must test isInitialized when the
   * screen finished early.
   */
  private lateinit var sync: SyncManager
  /**
   * Card container that renderSync empties and refills on every status update.
   */
  private lateinit var syncBox: LinearLayout
  /**
   * One stored lambda instance, so the same object passed to onStatus in onCreate is the one
   * handed to offStatus in onDestroy.
   */
  private val statusL: (SyncManager.Status) -> Unit = { renderSync(it) }
  /**
   * Worker threads in backup and restore post toasts and busy-dialog dismissal here, because those
   * must run on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private fun dp(v: Int) = Ui.dp(this, v)

  override fun onCreate(s: Bundle?) {
    super.onCreate(s)
    // If HubLock says an unlock is required, the screen closes before any view or field is set up.
    if (HubLock.needed(this)) { finish(); return }
    sync = SyncManager.get(this)
    // One HubSettings instance supplies every initial value below and is captured by the change
    // listeners.
    val h = HubSettings(this)
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#F8FAFC")) }

    // Header bar
    val head = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      background = Ui.barBackground(this@SettingsActivity, Ui.HEAD_BG)
      tag = "settings-bar"
    }
    // The back icon gets a 52x56 dp touch area and only finishes this activity.
    head.addView(Ui.icon(this, R.drawable.ic_arrow_back, getString(R.string.back),
      Ui.HEAD_ICON) { finish() }, LinearLayout.LayoutParams(dp(52), dp(56)))
    head.addView(TextView(this).apply {
      setText(R.string.settings); setTextColor(Ui.HEAD_TEXT); textSize = 18f
      setTypeface(typeface, Typeface.BOLD)
    })
    root.addView(head)

    val body = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(24))
    }
    // Center and constrain reading width on wide (tablet/landscape)
    // screens; phones (≤720dp) keep the full-width layout untouched.
    val maxPx = dp(720)
    // The width is read once at creation. For example, if dp(720) comes to 1440 px, a 1080 px wide
    // screen gets a MATCH_PARENT body, while a 2560 px wide screen gets a centered 1440 px column.
    val clamp = android.widget.FrameLayout(this).apply {
      addView(body, android.widget.FrameLayout.LayoutParams(
        if (resources.displayMetrics.widthPixels <= maxPx)
          android.widget.FrameLayout.LayoutParams.MATCH_PARENT else maxPx,
        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER_HORIZONTAL))
    }
    // Height 0 with weight 1 lets the scroll view take all space under the header, so the header
    // stays put while the cards scroll.
    root.addView(android.widget.ScrollView(this).apply { addView(clamp) },
      LinearLayout.LayoutParams(-1, 0, 1f))
    // The root is made focusable in touch mode so it can hold focus, and is passed to
    // HubActivity's setFocusSink.
    root.isFocusableInTouchMode = true
    focusSink = root
    // The content view is set before the cards exist. Cards added to body later still appear,
    // because body is already in the view hierarchy.
    setContentView(root)

    // --- Language ---
    card(body, R.string.language).also { c ->
      val g = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
      // getValue below throws for a tag missing from this map, so every entry in Lang.CHOICES
      // needs a label here.
      val labels = mapOf("system" to R.string.lang_system, "zh" to R.string.lang_zh, "en" to R.string.lang_en)
      Lang.CHOICES.forEach { tag ->
        g.addView(RadioButton(this).apply {
          // Each button gets a generated id, which RadioGroup needs to keep only one option
          // checked.
          id = View.generateViewId(); setText(labels.getValue(tag)); textSize = 15f; this.tag = tag
          isChecked = h.language == tag
          setPadding(0, dp(8), dp(14), dp(8))
          // Clicking the current language does nothing. A different choice is saved and the
          // activity recreated so every string reloads in the new language.
          setOnClickListener { if (h.language != tag) { h.language = tag; recreate() } }
        })
      }
      c.addView(g)
    }
    // --- Display ---
    card(body, R.string.sec_display).also { c ->
      c.addView(switch_(R.string.fullscreen_switch, h.fullscreen) {
        // The new value is stored and then applied to this window right away through the inherited
        // applyFullscreen.
        h.fullscreen = it; applyFullscreen()
      })
      c.addView(note(R.string.fullscreen_note))
      // Same store-then-apply pattern as fullscreen, using applyKeepScreenOn.
      c.addView(switch_(R.string.keep_screen_on, h.keepScreenOn) {
        h.keepScreenOn = it; applyKeepScreenOn()
      }.also { it.tag = "keepScreenOn" })
      c.addView(note(R.string.keep_screen_on_note))
      val og = RadioGroup(this).apply {
        orientation = RadioGroup.HORIZONTAL; tag = "orientation"
      }
      // As with the language labels, every value in HubSettings.ORIENTATIONS needs an entry, or
      // getValue throws.
      val orientLabels = mapOf("auto" to R.string.orient_auto,
        "landscape" to R.string.orient_landscape,
        "portrait" to R.string.orient_portrait)
      HubSettings.ORIENTATIONS.forEach { tag ->
        og.addView(RadioButton(this).apply {
          id = View.generateViewId(); setText(orientLabels.getValue(tag)); textSize = 15f; this.tag = tag
          isChecked = h.orientation == tag
          setPadding(0, dp(8), dp(14), dp(8))
          // Unlike language, orientation is stored and applied without recreating. A click on the
          // already-checked option stores and applies it again.
          setOnClickListener { h.orientation = tag; applyOrientation() }
        })
      }
      c.addView(TextView(this).apply {
        setText(R.string.orientation); textSize = 15f
        setTextColor(Color.parseColor("#0F172A")); setPadding(0, dp(10), 0, 0)
      })
      c.addView(og)
      // The note text follows the device's default orientation: a landscape default selects the
      // tablet note, and any other value selects the phone note.
      c.addView(note(if (h.defaultOrientation() == "landscape")
        R.string.orient_note_tablet else R.string.orient_note_phone))
      c.addView(switch_(R.string.pull_refresh, h.pullToRefresh) {
        h.pullToRefresh = it
      }.also { it.tag = "pullToRefresh" })
      c.addView(note(R.string.pull_refresh_note))
    }
    // --- Sign-in & automation ---
    card(body, R.string.sec_signin).also { c ->
      c.addView(switch_(R.string.offer_save, h.offerSavePasswords) { h.offerSavePasswords = it })
      // Both sign-in switches only store their flag. Nothing else on this screen reacts to them.
      c.addView(switch_(R.string.auto_login, h.autoClickLogin) { h.autoClickLogin = it })
      c.addView(note(R.string.signin_note))
    }
    // --- Startup lock ---
    card(body, R.string.startup_lock).also { c ->
      lockSwitch = switch_(R.string.startup_lock_switch, h.startupLock) { onLockSwitch(it) }
      // The lock switch goes through onLockSwitch rather than writing HubSettings directly,
      // because turning the lock on or off needs a prompt.
      c.addView(lockSwitch)
      c.addView(note(R.string.startup_lock_note))
      c.addView(button(R.string.lock_now) {
        // Only when lockNow returns true: MainActivity is brought forward with CLEAR_TOP and
        // SINGLE_TOP, which removes the activities above it, and this screen closes.
        if (HubLock.lockNow(this)) {
          startActivity(android.content.Intent(this, MainActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
              android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP))
          finish()
        }
      })
    }

    // --- Backup (.aposbak) ---
    card(body, R.string.backup_title).also { c ->
      c.addView(note(R.string.backup_note))
      c.addView(button(R.string.backup_export) { startBackup() })
      c.addView(button(R.string.backup_import) { startRestore() })
    }

    // --- Auto sync ---
    syncBox = card(body, R.string.sync_title)

    // --- About: app + web-engine info ---
    body.addView(TextView(this).apply {
      // The about line shows the app version and whether Profiles reports WebView multi-profile
      // support.
      text = getString(R.string.about_line, BuildConfig.VERSION_NAME) +
        "\nWebView multi-profile: " + if (Profiles.supported()) "OK" else "NO"
      textSize = 12f; setTextColor(Color.GRAY); setPadding(dp(4), dp(16), 0, 0)
    })
    // The extra notice line is added only when ReaderNotice.aboutLine returns non-null.
    ReaderNotice.aboutLine(this)?.let { bundled ->
      body.addView(TextView(this).apply {
        text = bundled; textSize = 12f; setTextColor(Color.GRAY)
        setPadding(dp(4), dp(6), 0, dp(8))
      })
    }
    // The current status is drawn once right away, then the listener keeps syncBox up to date.
    // syncBox must already exist, since it is created above.
    renderSync(sync.status()); sync.onStatus(statusL)
  }

  // --- Backup wiring (SAF documents) ---
  private var pendingBackupPw: String? = null

  /**
   * Request codes for the document create and open pickers. The other codes in onActivityResult
   * come from GoogleAuth and HubLock.
   */
  companion object {
    private const val RC_BACKUP_CREATE = 7201
    private const val RC_BACKUP_OPEN = 7202
  }

  /**
   * Unregisters the same listener instance. The isInitialized check covers the early finish in
   * onCreate.
   */
  override fun onDestroy() { if (::sync.isInitialized) sync.offStatus(statusL); super.onDestroy() }

  /**
   * Adds a bold section title to parent, then a rounded white vertical container under it, and
   * returns the container for the caller to fill.
   */
  private fun card(parent: LinearLayout, titleRes: Int): LinearLayout {
    parent.addView(TextView(this).apply {
      setText(titleRes); textSize = 13f; setTextColor(Color.parseColor("#64748B"))
      setTypeface(typeface, Typeface.BOLD); setPadding(dp(4), dp(16), 0, dp(6))
    })
    val c = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(6), dp(14), dp(10))
      background = android.graphics.drawable.GradientDrawable().apply {
        cornerRadius = dp(12).toFloat(); setColor(Color.WHITE)
      }
    }
    parent.addView(c, LinearLayout.LayoutParams(-1, -2))
    return c
  }
  /**
   * The listener is attached after isChecked is set, so building the switch does not call f. Any
   * later change, including a programmatic one, does call f.
   */
  private fun switch_(label: Int, on: Boolean, f: (Boolean) -> Unit) = Switch(this).apply {
    setText(label); textSize = 15f; isChecked = on
    setPadding(0, dp(10), 0, dp(10))
    setOnCheckedChangeListener { _, v -> f(v) }
  }
  private fun note(res: Int) = TextView(this).apply {
    setText(res); textSize = 12f; setTextColor(Color.GRAY); setPadding(0, dp(2), 0, dp(4))
  }
  /**
   * Text row used by renderSync. The color defaults to the dark body color, and callers pass red,
   * amber or gray for status lines.
   */
  private fun line(t: String, color: Int = Color.parseColor("#0F172A")) = TextView(this).apply {
    text = t; textSize = 14f; setTextColor(color); setPadding(0, dp(4), 0, dp(4))
  }
  /**
   * A primary button has white text on the brand fill, otherwise brand text on a pale fill. The 6
   * dp top margin spaces buttons stacked in a card.
   */
  private fun button(label: Int, primary: Boolean = false, onClick: () -> Unit) = Button(this).apply {
    setText(label); isAllCaps = false
    setTextColor(if (primary) Color.WHITE else Ui.BRAND)
    background = android.graphics.drawable.GradientDrawable().apply {
      cornerRadius = dp(10).toFloat()
      setColor(if (primary) Ui.BRAND else Color.parseColor("#FFF1EE"))
    }
    setOnClickListener { onClick() }
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(6), 0, 0) }
  }

  /**
   * Turns a switch change into a lock enable or disable flow, with at most one flow pending at a
   * time.
   */
  private fun onLockSwitch(wantOn: Boolean) {
    if (lockBusy) return
    val h = HubSettings(this)
    // A request that matches the stored state is ignored. This absorbs listener calls caused by
    // the callbacks below resetting the switch.
    if (wantOn == h.startupLock) return
    lockBusy = true
    if (wantOn) {
      // The switch takes the reported result, so a failed enable flips it back off.
      HubLock.tryEnable(this) { ok -> lockSwitch.isChecked = ok; lockBusy = false }
    } else {
      // Disabling needs the prompt to succeed: success clears the stored lock, and the failure
      // callback turns the switch back on.
      HubLock.prompt(this, getString(R.string.lock_confirm_title),
        { h.startupLock = false; lockBusy = false },
        { lockSwitch.isChecked = true; lockBusy = false })
    }
  }

  // --- Auto sync UI ---
  private fun renderSync(s: SyncManager.Status) {
    // Rebuilt from scratch on each status, so no view or button survives from one update to the
    // next.
    syncBox.removeAllViews()
    if (!s.connected) {
      syncBox.addView(line(getString(R.string.sync_off)))
      syncBox.addView(note(R.string.sync_what))
      syncBox.addView(button(R.string.sync_connect, true) {
        // Not connected: the connect button opens the account picker. A picked account comes back
        // through onActivityResult as RC_PICK, and a failure reason is logged and shown as an AUTH
        // toast.
        GoogleAuth.pickAccount(this) { reason ->
          SyncLog.add(this, "connect_failed", reason); toastCode("AUTH")
        }
      })
    } else {
      // Mock connections are marked after the email, and the Drive folder button is left out for
      // them further down.
      syncBox.addView(line(getString(R.string.sync_account, s.email +
        if (s.mock) " (mock)" else "")))
      // Only one branch is shown, in this order of priority: expired authorization, then a missing
      // sync password, then the normal status.
      when {
        s.authExpired -> {
          syncBox.addView(line(getString(R.string.sync_auth_expired), Color.parseColor("#DC2626")))
          syncBox.addView(button(R.string.sync_reauth, true) {
            // The stored email is passed as the account hint only if it contains "@"; otherwise
            // connect starts with no hint.
            connect(if (s.email.contains("@")) s.email else null)
          })
        }
        s.needsPassword -> {
          syncBox.addView(line(getString(R.string.sync_needs_pw), Color.parseColor("#B45309")))
          syncBox.addView(button(R.string.sync_enter_pw, true) {
            askPassword(R.string.sync_enter_pw, "enter")
          })
        }
        else -> {
          // A null lastSyncAt is shown as a dash. While a sync is running, the running text
          // replaces the last-sync time.
          val lastSync = s.lastSyncAt?.let { Ui.localTime(it) } ?: "—"
          syncBox.addView(line(if (s.running) getString(R.string.sync_running)
            else getString(R.string.sync_last, lastSync)))
          s.lastError?.let {
            // Known codes get their own message. Any other code is embedded in the generic
            // sync_error text, for example "NETWORK" here would read as a generic error.
            val msg = when (it) {
              "KEY_MISSING" -> getString(R.string.sync_key_missing)
              "NEEDS_DECISION" -> getString(R.string.sync_decide_title)
              "MASS_DELETE", "MASS_UPLOAD" -> getString(R.string.sync_mass_title)
              else -> getString(R.string.sync_error, it)
            }
            syncBox.addView(line(msg, Color.parseColor("#DC2626")))
            // These buttons reopen the decision or mass-change dialog with the extras from this
            // status, so the user can act after dismissing the first prompt.
            if (it == "NEEDS_DECISION") syncBox.addView(button(R.string.sync_merge, true) {
              showDecision(s.lastErrorExtras)
            })
            if (it == "MASS_DELETE" || it == "MASS_UPLOAD") syncBox.addView(button(R.string.sync_mass_confirm, true) {
              showMass(it, s.lastErrorExtras)
            })
          }
          syncBox.addView(button(R.string.sync_now, true) {
            // A manual full sync; its result code goes through toastCode like the other sync
            // calls.
            sync.runNow("full") { toastCode(it) }
          })
          syncBox.addView(button(R.string.sync_trash) { showTrash() })
          syncBox.addView(line(getString(if (s.passwordMode) R.string.sync_pw_on else R.string.sync_pw_off),
            Color.GRAY))
          // The password-mode button switches between disable and enable, and each opens
          // askPassword with the matching op string.
          if (s.passwordMode) syncBox.addView(button(R.string.sync_pw_disable) {
            askPassword(R.string.sync_pw_disable, "disable")
          })
          else syncBox.addView(button(R.string.sync_pw_enable) {
            askPassword(R.string.sync_pw_enable, "enable")
          })
        }
      }
      syncBox.addView(button(R.string.sync_disconnect) {
        // Disconnecting happens only after the confirmation dialog's positive button.
        AlertDialog.Builder(this)
          .setTitle(R.string.sync_disconnect)
          .setMessage(R.string.sync_disconnect_msg)
          .setPositiveButton(R.string.sync_disconnect) { _, _ -> sync.disconnect() }
          .setNegativeButton(R.string.cancel, null).show()
      })
      // Jump to the synced-data folder in Drive.
      if (!s.mock) syncBox.addView(button(R.string.drive_open_folder) { openFolder() })
      // Sync flow log (last 30 lines).
      syncBox.addView(button(R.string.sync_log) {
        // Shows the last 30 log lines, or a dash when the log is blank.
        AlertDialog.Builder(this).setTitle(R.string.sync_log)
          .setMessage(SyncLog.read(this).lines().takeLast(30).joinToString("\n")
            .ifBlank { "—" })
          .setPositiveButton(R.string.ok, null).show()
      })
    }
  }

  /**
   * Opens the sync folder in Drive when SyncManager knows its id, otherwise the Drive root. Any
   * exception from startActivity, such as no app handling the view intent, is swallowed.
   */
  private fun openFolder() {
    val id = sync.folderId()
    val url = if (id != null) "https://drive.google.com/drive/folders/$id"
      else "https://drive.google.com/drive/my-drive"
    try { startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
      android.net.Uri.parse(url))) } catch (_: Exception) {}
  }

  /**
   * Runs the authorization with an optional account hint. A token goes to sync.onConnected, and a
   * failure is logged as connect_failed and shown as an AUTH toast.
   */
  private fun connect(hint: String?) {
    GoogleAuth.start(this, hint, { token ->
      sync.onConnected(token) { toastCode(it) }
    }, { reason ->
      SyncLog.add(this, "connect_failed", reason); toastCode("AUTH")
    })
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(r: Int, res: Int, d: android.content.Intent?) {
    super.onActivityResult(r, res, d)
    // RC_AUTH and RC_PICK close the connect flow started by renderSync, and the two backup codes
    // continue startBackup and startRestore.
    when (r) {
      // Device-credential confirmation for the startup lock
      HubLock.RC_CONFIRM -> HubLock.onConfirmResult(res == RESULT_OK)
      // Only a successful pick that carries a Uri moves on, to writeBackup or openBackup.
      RC_BACKUP_CREATE ->
        if (res == RESULT_OK) d?.data?.let { writeBackup(it) }
      RC_BACKUP_OPEN ->
        if (res == RESULT_OK) d?.data?.let { openBackup(it) }
      // Account picker
      GoogleAuth.RC_PICK -> {
        val email = GoogleAuth.pickedAccount(d)
        // A null email, for example a cancelled picker, ends the connect flow silently.
        if (email != null) connect(email)
      }
      // Authorization consent
      GoogleAuth.RC_AUTH -> try {
        // fromResult may throw; that case and a null token are both logged and shown as an AUTH
        // toast.
        val token = GoogleAuth.fromResult(this, d).accessToken
        if (token != null) sync.onConnected(token) { toastCode(it) }
        else { SyncLog.add(this, "connect_failed", "no_token"); toastCode("AUTH") }
      } catch (e: Exception) {
        SyncLog.add(this, "connect_failed", GoogleAuth.reasonOf(e)); toastCode("AUTH")
      }
    }
  }

  /**
   * op is "enter", "enable" or "disable". Only "enable" adds a repeat field and its note and
   * enforces the 8-character minimum.
   */
  private fun askPassword(title: Int, op: String) {
    val box = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
    }
    val e1 = EditText(this).apply { hint = getString(R.string.sync_pw_hint); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
    box.addView(e1)
    var e2: EditText? = null
    if (op == "enable") {
      e2 = EditText(this).apply { hint = getString(R.string.sync_pw_again); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
      box.addView(e2)
    }
    if (op == "enable") box.addView(note(R.string.sync_pw_enable_note))
    val d = AlertDialog.Builder(this).setTitle(title).setView(box)
      .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).create()
    // The positive button's listener is replaced after the dialog shows, so a validation error
    // leaves the dialog open instead of letting the default handler dismiss it.
    d.setOnShowListener {
      d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val p1 = e1.text.toString(); val p2 = e2?.text?.toString()
        // For example, a 7-character password under "enable" marks the first field and keeps the
        // dialog open.
        if (op == "enable" && p1.length < MIN_PASSWORD) { e1.error = getString(R.string.sync_pw_short, MIN_PASSWORD); return@setOnClickListener }
        // p2 is non-null only when the repeat field exists, which is only for "enable".
        if (p2 != null && p2 != p1) { e2?.error = getString(R.string.sync_pw_mismatch); return@setOnClickListener }
        d.dismiss()
        sync.passwordOp(op, p1) { code -> toastCode(code) }
      }
    }
    d.show()
  }

  /**
   * A null code means success. Decision and mass-change codes open their dialogs with the latest
   * status extras instead of a toast. KEY_MISSING gets a long toast, and every other code gets a
   * short one.
   */
  private fun toastCode(code: String?) {
    if (code == "NEEDS_DECISION") { showDecision(sync.status().lastErrorExtras); return }
    if (code == "MASS_DELETE" || code == "MASS_UPLOAD") { showMass(code, sync.status().lastErrorExtras); return }
    val msg = when (code) {
      null -> getString(R.string.sync_ok)
      "AUTH" -> getString(R.string.sync_auth_expired)
      "AUTH_EXPIRED" -> getString(R.string.sync_auth_expired)
      "NETWORK" -> getString(R.string.sync_network)
      "BAD_PASSWORD" -> getString(R.string.sync_bad_pw)
      "KEY_MISSING" -> getString(R.string.sync_key_missing)
      else -> getString(R.string.sync_error, code)
    }
    Toast.makeText(this, msg, if (code == "KEY_MISSING") Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
  }

  /**
   * Reads the decision summary from the status extras. A missing object or key falls back to
   * false, an empty string or 0.
   */
  private fun showDecision(ex: org.json.JSONObject?) {
    val cross = ex?.optBoolean("otherAccount") == true
    val title = if (cross) R.string.sync_decide_account_title else R.string.sync_decide_title
    // For example, localExtra 3, remoteExtra 1 and differ 2 fill the summary line in that order.
    // The account-change paragraph comes first only when otherAccount is true.
    val msg = (if (cross) getString(R.string.sync_decide_account,
      ex?.optString("previousEmail") ?: "", ex?.optString("email") ?: "") + "\n\n" else "") +
      getString(R.string.sync_decide_body) + "\n" +
      getString(R.string.sync_decide_summary, ex?.optInt("localExtra") ?: 0,
        ex?.optInt("remoteExtra") ?: 0, ex?.optInt("differ") ?: 0)
    val labels = arrayOf(getString(R.string.sync_merge), getString(R.string.sync_use_cloud),
      getString(R.string.sync_use_local))
    // Indexed in step with labels, so the two arrays must stay in the same order.
    val keys = arrayOf("merge", "useCloud", "useLocal")
    AlertDialog.Builder(this).setTitle(title).setMessage(msg)
      .setItems(labels) { _, which ->
        val strategy = keys[which]
        val apply = {
          sync.resolveDecision(strategy) { code -> toastCode(code) }
        }
        // Using the local copy needs a second confirmation. Merge and useCloud resolve at once.
        if (strategy == "useLocal")
          AlertDialog.Builder(this).setMessage(R.string.sync_use_local_confirm)
            .setPositiveButton(R.string.ok) { _, _ -> apply() }
            .setNegativeButton(R.string.cancel, null).show()
        else apply()
      }
      .setNegativeButton(R.string.cancel, null).show()
  }

  /**
   * deleteCount and liveCount default to 0. MASS_UPLOAD picks the upload wording, but both codes
   * confirm through confirmMassDelete.
   */
  private fun showMass(code: String, ex: org.json.JSONObject?) {
    val n = ex?.optInt("deleteCount") ?: 0
    val live = ex?.optInt("liveCount") ?: 0
    val msg = if (code == "MASS_UPLOAD") getString(R.string.sync_mass_upload_body, n, live)
      else getString(R.string.sync_mass_body, n, live)
    AlertDialog.Builder(this).setTitle(R.string.sync_mass_title).setMessage(msg)
      .setPositiveButton(R.string.sync_mass_confirm) { _, _ ->
        sync.confirmMassDelete { c -> toastCode(c) }
      }
      .setNegativeButton(R.string.cancel, null).show()
  }

  private fun showTrash() {
    val items = sync.listTrash()
    // An empty trash shows an information dialog and ends here.
    if (items.isEmpty()) {
      AlertDialog.Builder(this).setTitle(R.string.sync_trash).setMessage(R.string.sync_trash_empty)
        .setPositiveButton(R.string.ok, null).show()
      return
    }
    // Each entry shows its name, or its rid when the name is empty, with deletedAt formatted as
    // local time.
    val labels = items.map { o ->
      getString(R.string.sync_trash_item, o.optString("name").ifEmpty { o.optString("rid") },
        Ui.localTime(o.optString("deletedAt")))
    }.toTypedArray()
    AlertDialog.Builder(this).setTitle(R.string.sync_trash)
      .setItems(labels) { _, which ->
        val rid = items[which].optString("rid")
        // Restoring asks for confirmation by showing the item name. A null result code means
        // success, and any other code is shown in the generic error text.
        AlertDialog.Builder(this).setMessage(items[which].optString("name"))
          .setPositiveButton(R.string.sync_trash_restore) { _, _ ->
            sync.restoreTrash(rid) { code ->
              Toast.makeText(this, if (code == null) getString(R.string.sync_ok)
                else getString(R.string.sync_error, code), Toast.LENGTH_SHORT).show()
            }
          }
          .setNegativeButton(R.string.cancel, null).show()
      }
      .setNegativeButton(R.string.cancel, null).show()
  }

  // --- .aposbak backup / restore ---
  private fun bakError(e: Exception): String = when (e) {
    is Aposbak.Failure.BadPassword -> getString(R.string.backup_bad_pw)
    is Aposbak.Failure.BadEdition -> getString(R.string.backup_bad_edition)
    is Aposbak.Failure.BadFile, is Aposbak.Failure.BadVersion ->
      getString(R.string.backup_bad_file)
    is Aposbak.Failure.Validation -> getString(if (e.message == "no stores")
      R.string.backup_empty else R.string.backup_no_stores)
    else -> getString(R.string.backup_failed)
  }

  /**
   * Refuses when there are no stores. Otherwise it asks for a confirmed password, keeps it in
   * pendingBackupPw, and opens the create-document picker with a dated file name; the result
   * arrives as RC_BACKUP_CREATE.
   */
  private fun startBackup() {
    if (StoreRepo.get(this).list().isEmpty()) {
      Toast.makeText(this, R.string.backup_empty, Toast.LENGTH_SHORT).show(); return
    }
    askBakPassword(R.string.backup_pw_title, confirm = true) { pw ->
      pendingBackupPw = pw
      val name = "Example-Admin-${java.time.LocalDate.now()}.aposbak"
      startActivityForResult(
        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, name),
        RC_BACKUP_CREATE)
    }
  }

  /**
   * Accepts any file type; whether the file is a readable backup is decided later by
   * Aposbak.unpack.
   */
  private fun startRestore() {
    startActivityForResult(
      Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*"),
      RC_BACKUP_OPEN)
  }

  private fun writeBackup(uri: Uri) {
    val pw = pendingBackupPw
    // The password is taken and cleared first so it serves one export only. The field is not saved
    // across recreation, so a recreated screen finds it null and writes nothing.
    pendingBackupPw = null
    if (pw.isNullOrEmpty()) return
    // Cookie and web-storage reads happen inside a WebSessionIo session;
    // the stores are not paused for the export.
    val busy = busy()
    Thread {
      try {
        var bytes: ByteArray? = null
        // Cookie and web-storage collection and the packing all happen inside the WebSessionIo
        // session, and bytes is set there.
        WebSessionIo.withThread(applicationContext) { io ->
          val repo = StoreRepo.get(this)
          // One PackStore per store, bundling its cookies, web storage and the credentials
          // exported from CredentialVault.
          val entries = repo.list().map { s ->
            Aposbak.PackStore(s, io.collectCookies(s.id), io.collectWebStorage(s.id),
              CredentialVault.get(this).exportStore(s.id))
          }
          val groups = JSONArray().also { ga -> repo.groups().forEach { ga.put(it.toJson()) } }
          bytes = Aposbak.pack(entries, groups, pw,
            BuildConfig.VERSION_NAME, platform = "android")
        }
        // A null output stream becomes an IllegalStateException, which bakError maps to the
        // generic failure text.
        contentResolver.openOutputStream(uri)?.use { it.write(bytes!!) }
          ?: throw IllegalStateException("write")
        mainHandler.post {
          busy.dismiss()
          Toast.makeText(this, R.string.backup_ok, Toast.LENGTH_SHORT).show()
        }
      } catch (e: Exception) {
        mainHandler.post {
          busy.dismiss()
          Toast.makeText(this, bakError(e), Toast.LENGTH_LONG).show()
        }
      }
    }.start()
  }

  private fun openBackup(uri: Uri) {
    // The restore password is not confirmed, since a wrong one fails when unpacking.
    askBakPassword(R.string.backup_restore_pw, confirm = false) { pw ->
      val busy = busy()
      Thread {
        val parsed = try {
          val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("read")
          val a = Aposbak.unpack(bytes, pw)   // decrypt off the main thread
          // An archive with no entries is raised as a Validation failure with the message "no
          // stores".
          if (a.entries.isEmpty()) throw Aposbak.Failure.Validation("no stores")
          a
        } catch (e: Exception) {
          mainHandler.post { busy.dismiss(); Toast.makeText(this, bakError(e), Toast.LENGTH_LONG).show() }
          // Ends the worker after posting the error, so the preview is never reached.
          return@Thread
        }
        // Parsing succeeded, so the preview dialog is shown on the main thread.
        mainHandler.post { busy.dismiss(); previewRestore(parsed) }
      }.start()
    }
  }

  /**
   * Blank archive metadata is shown as a dash. Merge is the positive button, and Replace needs a
   * second confirmation.
   */
  private fun previewRestore(a: Aposbak.Archive) {
    val msg = getString(R.string.backup_preview,
      a.createdAt.ifEmpty { "—" }, a.platform.ifEmpty { "—" },
      a.appVersion.ifEmpty { "—" }, a.entries.size)
    AlertDialog.Builder(this).setTitle(R.string.backup_title).setMessage(msg)
      .setPositiveButton(R.string.backup_merge) { _, _ -> runRestore(a, Aposbak.Mode.MERGE) }
      .setNeutralButton(R.string.backup_replace) { _, _ ->
        AlertDialog.Builder(this).setMessage(R.string.backup_replace_confirm)
          .setPositiveButton(R.string.ok) { _, _ -> runRestore(a, Aposbak.Mode.REPLACE) }
          .setNegativeButton(R.string.cancel, null).show()
      }
      .setNegativeButton(R.string.cancel, null).show()
  }

  private fun runRestore(a: Aposbak.Archive, mode: Aposbak.Mode) {
    val busy = busy()
    Thread {
      try {
        // Close the open stores on the main thread first and wait up to
        // 3 s for that to happen.
        var applied: BackupApply.Result? = null
        // The latch lets this worker wait for closeOpenStores on the main thread. await returns
        // when the count drops or after 3 s, whichever comes first, and the restore continues in
        // both cases.
        val paused = java.util.concurrent.CountDownLatch(1)
        mainHandler.post { MainActivity.closeOpenStores(); paused.countDown() }
        paused.await(3, java.util.concurrent.TimeUnit.SECONDS)
        WebSessionIo.withThread(applicationContext) { io ->
          applied = BackupApply.apply(this, a, mode, io,
            { /* stores were closed above */ },
            { id -> Profiles.delete(id) })
        }
        // applied is assigned inside the session, and its added, overwritten and removed counts
        // fill the result toast.
        val result = applied!!
        mainHandler.post {
          busy.dismiss()
          Toast.makeText(this, getString(R.string.backup_restored,
            result.added, result.overwritten, result.removed),
            Toast.LENGTH_LONG).show()
        }
      } catch (e: Exception) {
        mainHandler.post { busy.dismiss(); Toast.makeText(this, bakError(e), Toast.LENGTH_LONG).show() }
      }
    }.start()
  }

  /**
   * Non-cancelable, so Back cannot remove it. Every caller dismisses it on both the success path
   * and the error path.
   */
  private fun busy(): AlertDialog =
    AlertDialog.Builder(this).setMessage(R.string.backup_working).setCancelable(false).show()

  /**
   * Every password needs at least 8 characters, and the hint string doubles as the error text. The
   * repeat field exists only when confirm is true, and onPassword runs after the dialog is
   * dismissed.
   */
  private fun askBakPassword(title: Int, confirm: Boolean, onPassword: (String) -> Unit) {
    val box = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
    }
    val e1 = EditText(this).apply {
      hint = getString(R.string.backup_pw_hint); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    box.addView(e1)
    val e2 = if (confirm) EditText(this).apply {
      hint = getString(R.string.backup_pw_again); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }.also { box.addView(it) } else null
    val d = AlertDialog.Builder(this).setTitle(title).setView(box)
      .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).create()
    d.setOnShowListener {
      // As in askPassword, the positive button is rewired after show so a failed check keeps the
      // dialog open.
      d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val p = e1.text.toString()
        if (p.length < Aposbak.MIN_PASSWORD) { e1.error = getString(R.string.backup_pw_hint); return@setOnClickListener }
        if (e2 != null && e2.text.toString() != p) {
          e2.error = getString(R.string.sync_pw_mismatch); return@setOnClickListener
        }
        d.dismiss(); onPassword(p)
      }
    }
    d.show()
  }
}
