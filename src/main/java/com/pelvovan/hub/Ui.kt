/*
 * Supplies the hub's colour constants, small view factories and the store dialogs, all as
 * functions on one stateless object that build views on demand for the calling Activity. The store
 * editor assembles its form from storeEditorField, groupPicker, a colour swatch row and, for an
 * existing store, savedLogins, then writes through StoreRepo only when Save is tapped. Saved
 * logins flow from savedLogins to editLogin into CredentialVault, followed by a SyncManager call
 * and a redraw of the login list. Delete and clear dialogs remove data from StoreRepo,
 * CredentialVault and Profiles. Any per-dialog state lives in closure variables, such as the
 * picked colour and the group list.
 */
package com.pelvovan.hub

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.pelvovan.hub.sync.SyncManager

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Shared Hub UI helpers: theme colours, icon buttons, avatars and the
 * store / saved-login dialogs.
 */
object Ui {
    // Theme colours.
    val BRAND = Color.parseColor("#FF2400")        // brand colour
    val ICON = Color.parseColor("#475569")         // icon at rest
    val ICON_OFF = Color.parseColor("#CBD5E1")     // disabled icon
    val ON_BRAND = Color.WHITE                     // foreground on BRAND

    // Chrome surfaces.
    val SIDEBAR_BG = Color.parseColor("#F4F5F8")   // side rail surface
    val HEAD_BG = Color.WHITE                      // top header bar
    val HEAD_TEXT = Color.parseColor("#0F172A")    // title text
    val HEAD_LINE = Color.parseColor("#E2E8F0")    // hairline under the header
    val HEAD_ICON = Color.parseColor("#475569")    // header icons
    val PRESSED_BG = Color.parseColor("#EEF2FF")   // active nav row
    val PRESSED_FG = Color.parseColor("#4F46E5")   // active nav row text
    val STATUS_BAR = Color.WHITE

    /** dp→px for this density. */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    /** Header/tab-bar background: the [bg] surface over a 1–2px bottom hairline
     *  in HEAD_LINE. */
    fun barBackground(c: Context, bg: Int): Drawable {
        // Hairline thickness in physical pixels: the density is rounded to the nearest whole
        // number and clamped to 1..2. For example, 0.75 gives 1, 1.5 gives 2, and 3.0 rounds to 3
        // and is clamped to 2.
        val line = (c.resources.displayMetrics.density + 0.5f).toInt().coerceIn(1, 2)
        // Layer 0 fills the whole bar with HEAD_LINE, and layer 1 paints bg on top of it.
        return LayerDrawable(arrayOf<Drawable>(ColorDrawable(HEAD_LINE), ColorDrawable(bg))).apply {
            // Insetting layer 1 from the bottom by `line` pixels leaves that strip of layer 0
            // showing as the hairline.
            setLayerInset(1, 0, 0, 0, line)
        }
    }

    /** The app logo as a square [sizeDp] ImageView, hidden from accessibility. */
    fun logo(c: Context, sizeDp: Int): ImageView = ImageView(c).apply {
        setImageResource(R.mipmap.ic_logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // A plain string marker; any lookup by tag must use this exact value.
        tag = "logo"
        layoutParams = LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp))
    }

    /** A borderless icon button: a [sizeDp] glyph tinted [tint], padded to a
     *  fixed touch size, with [desc] as content description and tooltip. */
    fun icon(
        c: Context, res: Int, desc: String, tint: Int = ICON, sizeDp: Int = 24,
        onClick: () -> Unit
    ): ImageButton = ImageButton(c).apply {
        setImageResource(res)
        contentDescription = desc
        tooltipText = desc
        imageTintList = ColorStateList.valueOf(tint)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        // Only the padding depends on sizeDp, and sizes above 24 count as 24. At 24 the padding is
        // 8dp per side; at 16 it is dp(8)/2 + dp(8), which is 12dp. The glyph plus padding
        // therefore stays about 40dp either way. The drawable itself is not resized, and
        // CENTER_INSIDE only shrinks it if it does not fit.
        val pad = dp(c, 24 - sizeDp.coerceAtMost(24)) / 2 + dp(c, 8)
        setPadding(pad, pad, pad, pad)
        val tv = TypedValue()
        // Looks up the theme's borderless ripple; the final `true` resolves references down to a
        // resource id.
        c.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true)
        // If the theme has no such attribute, the button gets no background at all rather than the
        // default ImageButton frame.
        if (tv.resourceId != 0) setBackgroundResource(tv.resourceId) else background = null
        setOnClickListener { onClick() }
    }

    /** Enables or disables an [icon] button; a disabled one is tinted ICON_OFF,
     *  an enabled one [tint]. */
    fun setIconEnabled(b: ImageButton, on: Boolean, tint: Int = ICON) {
        b.isEnabled = on
        // The tint is the only visual cue of the disabled state, so it has to be reset whenever
        // the button is re-enabled.
        b.imageTintList = ColorStateList.valueOf(if (on) tint else ICON_OFF)
    }

    /** The header back-to-list button; [onClick] is supplied by the caller. */
    fun backToList(c: Context, onClick: () -> Unit): ImageButton =
        icon(c, R.drawable.ic_arrow_back, c.getString(R.string.back_to_list),
             HEAD_ICON, onClick = onClick).apply {
            tag = "back-to-list"
        }

    /** The round initials avatar of a store, in the store's colour. */
    fun avatar(c: Context, s: Store, sizeDp: Int): TextView = TextView(c).apply {
        text = Avatar.initials(s.name)
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        // The text size is in sp and scales with sizeDp: a 40 avatar gets 12.5sp. The view's own
        // size is not set here, so the caller's layout params decide the oval's bounds.
        textSize = sizeDp / 3.2f
        setTypeface(typeface, Typeface.BOLD)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // The colour comes from Avatar.color for the whole store, so any colour override on
            // the store can take effect there.
            setColor(Avatar.color(s))
        }
    }

    /**
     * One dialog for both adding and editing a store. [existing] == null → add
     * mode; otherwise edit mode with the saved-login controls and a Delete
     * button. Calls [onDone] with the stored store after a save, or with null
     * after a confirmed delete.
     */
    fun storeEditor(a: Activity, existing: Store?, onDone: (Store?) -> Unit) {
        val repo = StoreRepo.get(a)
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0)
        }
        // Fields are added to `box` in call order, so the order of these calls is the order of the
        // form.
        val name = storeEditorField(a, box, R.string.store_name, existing?.name ?: "",
                                    InputType.TYPE_CLASS_TEXT or
                                    InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // This holds a reader function, not a value; it is called at Save time so that groups
        // created in the dialog are included.
        val groupPick = groupPicker(a, box, existing?.group ?: "")
        // Address with suggestions supplied by Address.attach.
        val addr = AutoCompleteTextView(a).apply {
            setHint(R.string.store_address)
            setText(existing?.address ?: "")
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        }
        box.addView(addr)
        // Runs after the field is in the layout, and hands the field over to Address for its
        // suggestions.
        Address.attach(a, addr)
        val phoneBox = storeEditorField(a, box, R.string.store_phone, existing?.phone ?: "",
                                        InputType.TYPE_CLASS_PHONE)
        // Reformat the phone number as it is typed.
        phoneBox.addTextChangedListener(object : TextWatcher {
            // e.replace below fires afterTextChanged again synchronously; without this flag the
            // watcher would re-enter itself.
            var busy = false // guards against reacting to our own replace()
            override fun afterTextChanged(e: Editable) {
                if (busy) return
                val partial = Phone.partial(e.toString())
                // Replaces the text only when Phone.partial's result differs from what was typed
                // and the text passes mayReformat.
                if (partial != e.toString() && mayReformat(e)) {
                    busy = true
                    // Replaces the whole buffer, so the cursor lands where the editor places it
                    // after a full replace.
                    e.replace(0, e.length, partial)
                    busy = false
                }
            }
            // Only reformat when the text is empty or ends in a digit, so deleting
            // a separator isn't immediately undone.
            fun mayReformat(e: Editable): Boolean = e.isEmpty() || e.last().isDigit()
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        // Colour override: "A" = automatic (no override), otherwise one round
        // swatch per palette colour.
        val swatchLabel = TextView(a).apply {
            setText(R.string.store_color)
            setPadding(0, dp(a, 12), 0, dp(a, 4))
        }
        box.addView(swatchLabel)
        // Index 0 is null (automatic), followed by each palette hex in palette order.
        // swatchesPaint relies on swatches[i] matching opts[i].
        val opts = listOf<String?>(null) + Avatar.PALETTE.map { it.first }
        // Captured and changed by the swatch click handlers; read by the Save handler.
        var pickColor = existing?.avatarColor // null = auto
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        val swatches = mutableListOf<TextView>()
        opts.forEach { hex ->
            val sw = TextView(a).apply {
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                textSize = 10f
                text = if (hex == null) "A" else ""
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // Each hex here was taken from PALETTE, so `first` finds an entry. Its second
                    // component is converted to an Int colour.
                    setColor(if (hex == null) Color.parseColor("#BBBBBB")
                             else Avatar.PALETTE.first { it.first == hex }.second.toInt())
                }
                contentDescription = hex ?: a.getString(R.string.color_auto)
                // Repaints all swatches so that exactly the clicked one, and no previous choice,
                // carries the outline.
                setOnClickListener { pickColor = hex; swatchesPaint(swatches, a, opts, pickColor) }
            }
            swatches.add(sw)
            row.addView(sw, LinearLayout.LayoutParams(dp(a, 28), dp(a, 28)).apply {
                setMargins(0, 0, dp(a, 6), 0)
            })
        }
        // Initial paint. If the saved avatarColor is not in the palette, no swatch gets outlined,
        // yet pickColor still keeps that value until a swatch is tapped.
        swatchesPaint(swatches, a, opts, pickColor)
        // The swatch row may be wider than the dialog.
        box.addView(HorizontalScrollView(a).apply { addView(row) })

        // Only existing stores have saved logins.
        if (existing != null) savedLogins(a, existing, box)

        // Save gets a null listener here and is rewired in the show listener below.
        val b = AlertDialog.Builder(a)
            .setTitle(if (existing == null) R.string.add_store else R.string.edit_store)
            .setView(ScrollView(a).apply { addView(box) })
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
        if (existing != null) {
            // The neutral button closes the editor after the click. onDone(null) fires only if the
            // delete is then confirmed in the second dialog.
            b.setNeutralButton(R.string.delete) { _, _ -> confirmDelete(a, existing) { onDone(null) } }
        }
        val dlg = b.create()
        // Save is wired after show so a missing name keeps the dialog open.
        dlg.setOnShowListener {
            // Setting a listener directly on the button replaces AlertDialog's auto-dismiss, so
            // the dialog closes only through dlg.dismiss below.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val n = name.text.toString().trim()
                // An empty or all-space name shows an inline error and leaves every field as
                // entered.
                if (n.isEmpty()) { name.error = a.getString(R.string.name_required); return@setOnClickListener }
                val stored = if (existing == null) {
                    // Add path: the repository creates the store and returns it, and its id is
                    // used below.
                    repo.add(n, groupPick(), addr.text.toString(),
                             phoneBox.text.toString(), pickColor)
                } else {
                    // copy keeps the id and every field not listed here.
                    val edited = existing.copy(
                        name = n, group = groupPick(), address = addr.text.toString().trim(),
                        phone = phoneBox.text.toString(),
                        avatarColor = pickColor,
                    )
                    repo.update(edited)
                    edited
                }
                dlg.dismiss()
                // Reports the store as re-read from the repository by id, not the local object.
                onDone(repo.get(stored.id))
            }
        }
        dlg.show()
    }

    private fun storeEditorField(a: Activity, box: LinearLayout, hint: Int, value: String,
                                 inputType: Int): EditText = EditText(a).apply {
        setHint(hint)
        setText(value)
        setInputType(inputType)
        setSingleLine()
    }.also { box.addView(it) }

    /** Outlines the picked swatch. */
    private fun swatchesPaint(sw: List<TextView>, a: Activity, opts: List<String?>, picked: String?) {
        // A swatch gets a 3dp black ring when its opts entry equals `picked` (case-sensitive
        // string match, null matching null), otherwise a 0-width stroke.
        sw.forEachIndexed { i, v ->
            (v.background as GradientDrawable).setStroke(
                dp(a, if (opts[i] == picked) 3 else 0), Color.BLACK
            )
        }
    }

    /**
     * Adds the group selector to [box]: "ungrouped" first, then the known groups
     * (plus [current] if it isn't among them), and a "new group" action last.
     *
     * Returns a reader for the current selection's group name ("" = ungrouped).
     */
    fun groupPicker(a: Activity, box: LinearLayout, current: String): () -> String {
        val repo = StoreRepo.get(a)
        // The list is mutable because the current group, and later any new group, are added to it.
        val names = repo.groups().map { it.name }.toMutableList()
        // Keep the current group listed even if no known group matches it.
        val cur = current.trim()
        // Case-insensitive match: a current "North" is not added again when "north" already
        // exists.
        if (cur.isNotEmpty() && names.none { it.lowercase() == cur.lowercase() }) names.add(cur)

        val ungrouped = a.getString(R.string.ungrouped)
        val newOpt = a.getString(R.string.group_new)
        // The final entry is the action, not a group — always last.
        val items = (listOf(ungrouped) + names + newOpt).toMutableList()
        // The adapter keeps this same `items` list, so insertions into `items` show up after
        // notifyDataSetChanged.
        val ad = ArrayAdapter(a, android.R.layout.simple_spinner_item, items)
            .also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        box.addView(TextView(a).apply {
            setText(R.string.store_group)
            textSize = 13f
            setTextColor(Color.parseColor("#64748B"))
            setPadding(dp(a, 4), dp(a, 10), 0, 0)
        })
        val sp = Spinner(a).apply {
            adapter = ad
            contentDescription = a.getString(R.string.store_group)
        }
        box.addView(sp)

        // Start on the current group, else on "ungrouped" (index 0).
        val startAt = if (cur.isEmpty()) 0
                      else items.indexOfFirst { it.lowercase() == cur.lowercase() }.coerceAtLeast(0)
        // The listener is attached afterwards. A later selection callback for startAt only records
        // it as lastReal.
        sp.setSelection(startAt, false)

        // Picking the "new group" action prompts for a name and selects the new group.
        var lastReal = startAt
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Any row but the last is a real choice and is remembered so the action row can
                // fall back to it.
                if (pos != items.lastIndex) { lastReal = pos; return }
                // Jumps back first, so cancelling or failing the prompt leaves the previous group
                // selected.
                sp.setSelection(lastReal, false) // don't leave the action row selected
                // The callback returns an error text for an invalid name, and null once the group
                // has been added.
                GroupsUi.promptName(a, R.string.group_new_title, "") { raw ->
                    val n = raw.trim().take(GROUP_NAME_MAX)
                    // Names are cut to 40 characters after trimming. The duplicate check skips the
                    // ungrouped entry and the action, and ignores case.
                    when {
                        n.isEmpty() -> a.getString(R.string.group_name_required)
                        // Group names are unique regardless of case.
                        items.dropLast(1).drop(1).any { it.lowercase() == n.lowercase() } ->
                            a.getString(R.string.group_name_taken)
                        else -> {
                            // Example: [U, A, B, New] becomes [U, A, B, C, New], keeping the
                            // action last.
                            items.add(items.size - 1, n) // before the "new group" action
                            ad.notifyDataSetChanged()
                            // The new entry sits just before the action: 5 items give index 3,
                            // which is C.
                            lastReal = items.size - 2
                            // This only adds the name to the dialog's list; it is stored with the
                            // store when Save reads it.
                            sp.setSelection(lastReal, false)
                            null
                        }
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // "ungrouped" → "" ; a group → its name ; the "new group" action → "" too.
        return {
            // Example with [U, A, B, New]: position 2 gives "B", and position 0 or 3 gives "".
            val last = items.lastIndex
            val s = sp.selectedItemPosition
            if (s in 1 until last) items[sp.selectedItemPosition] else ""
        }
    }

    /**
     * The saved logins of one store, one row per HubApp with add / edit / delete
     * buttons. Only listed while the hub lock is open.
     */
    private fun savedLogins(a: Activity, s: Store, box: LinearLayout) {
        // The hub lock is checked once, when the editor opens; the rows are not rebuilt if the
        // lock state changes while it is open.
        val vault = CredentialVault.get(a)
        box.addView(TextView(a).apply {
            setText(R.string.saved_logins)
            setPadding(0, dp(a, 14), 0, dp(a, 2))
        })
        // While locked, only a notice is shown and no credentials are read from the vault.
        if (!HubLock.isOpen(a)) {
            box.addView(TextView(a).apply {
                setText(R.string.saved_locked); setTextColor(Color.GRAY); textSize = 13f
            })
            return
        }
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        box.addView(list)
        // Rebuilds every row from the vault, so add, edit and delete all call this to show the new
        // state.
        fun refresh() {
            list.removeAllViews()
            // Produces one row per HubApp value, whether or not a login is saved for it.
            HubApp.values().forEach { app ->
                val cred = vault.get(s.id, app.id)
                val appName = a.getString(app.label)
                val row = LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                row.addView(TextView(a).apply {
                    // An empty saved username shows "—"; no saved login shows the not-saved text
                    // instead.
                    text = "$appName · " + (cred?.username?.ifEmpty { "—" }
                        ?: a.getString(R.string.cred_not_saved))
                    textSize = 14f
                    setTextColor(if (cred == null) Color.GRAY else HEAD_TEXT)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Add when nothing is saved, otherwise edit and delete.
                if (cred == null) {
                    // Add and edit both open editLogin; only the icon and its description differ.
                    row.addView(icon(a, R.drawable.ic_add,
                        a.getString(R.string.cred_add_for, appName)) {
                        editLogin(a, s, app) { refresh() }
                    }, LinearLayout.LayoutParams(dp(a, 42), dp(a, 42)))
                } else {
                    row.addView(icon(a, R.drawable.ic_edit,
                        a.getString(R.string.cred_edit_for, appName)) {
                        editLogin(a, s, app) { refresh() }
                    }, LinearLayout.LayoutParams(dp(a, 42), dp(a, 42)))
                    row.addView(icon(a, R.drawable.ic_delete,
                        a.getString(R.string.cred_delete_for, appName)) {
                        // A second confirmation guards deletion of a single login.
                        AlertDialog.Builder(a)
                            .setTitle(a.getString(R.string.cred_delete_title, appName))
                            .setMessage(a.getString(R.string.cred_delete_body, s.name))
                            .setPositiveButton(R.string.delete) { _, _ ->
                                vault.remove(s.id, app.id)
                                // Removes the login locally first, then reports the store and app
                                // ids to SyncManager.
                                SyncManager.get(a).noteCredDeleted(s.id, app.id)
                                refresh()
                            }.setNegativeButton(R.string.cancel, null).show()
                    }, LinearLayout.LayoutParams(dp(a, 42), dp(a, 42)))
                }
                list.addView(row)
            }
        }
        refresh()
    }

    /**
     * Adds or replaces one credential. The password field is never prefilled;
     * for a saved login an eye button reveals the stored password, behind the
     * lock prompt when the startup lock is on.
     */
    private fun editLogin(a: Activity, s: Store, app: HubApp, done: () -> Unit) {
        val vault = CredentialVault.get(a)
        // Snapshot taken when the dialog opens. Reveal and the keep-password fallback both use
        // this value.
        val cur = vault.get(s.id, app.id)
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0)
        }
        val u = EditText(a).apply {
            // The username is prefilled; the password field is not.
            setHint(R.string.cred_username); setText(cur?.username ?: "")
            setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        box.addView(u)
        // Password row: the password field plus, for a saved login, an eye button.
        val pwRow = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        val p = EditText(a).apply {
            // For a saved login the hint differs, since leaving the field empty keeps the stored
            // password.
            setHint(if (cur != null) R.string.cred_password_keep else R.string.cred_password)
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        pwRow.addView(p, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The eye only exists when there is something to reveal.
        if (cur != null) {
            // Both variables are captured by doToggle; `eye` stays null until the button exists,
            // because the button's own click handler calls doToggle.
            var shown = false
            var eye: ImageButton? = null
            val doToggle: () -> Unit = {
                if (shown) {
                    // Hiding clears the field, so a later Save with it empty keeps the stored
                    // password.
                    p.setText("")
                    p.setInputType(InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    shown = false
                    eye?.setImageResource(R.drawable.ic_visibility)
                    eye?.contentDescription = a.getString(R.string.cred_show)
                } else {
                    fun reveal() {
                        p.setInputType(InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        // Fills the field with the saved password, so saving right after a reveal
                        // re-saves that same value.
                        p.setText(cur.password)
                        shown = true
                        eye?.setImageResource(R.drawable.ic_visibility_off)
                        eye?.contentDescription = a.getString(R.string.cred_hide)
                    }
                    // Ask for the lock only when the startup lock is on.
                    if (HubSettings(a).startupLock)
                        // On success the password is revealed; the second callback is empty, so a
                        // failed or cancelled prompt changes nothing.
                        HubLock.prompt(a, a.getString(R.string.lock_confirm_title),
                            { reveal() }, {})
                    else reveal()
                }
            }
            // Assigned after doToggle is defined so the toggle can swap this button's icon and
            // description.
            eye = icon(a, R.drawable.ic_visibility, a.getString(R.string.cred_show)) { doToggle() }
            pwRow.addView(eye, LinearLayout.LayoutParams(dp(a, 44), dp(a, 44)))
        }
        box.addView(pwRow)
        val dlg = AlertDialog.Builder(a)
            .setTitle("${a.getString(app.label)} · ${s.name}")
            .setView(box)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Empty = keep the saved password; with none saved there is nothing to save.
                val pass = p.text.toString().ifEmpty { cur?.password ?: "" }
                if (pass.isEmpty()) {
                    // Setting the error keeps the dialog open, since this listener replaced
                    // auto-dismiss.
                    p.error = a.getString(R.string.cred_password_required); return@setOnClickListener
                }
                // The username is trimmed but the password is stored exactly as typed.
                vault.set(s.id, app.id, u.text.toString().trim(), pass)
                SyncManager.get(a).kick()   // push the vault
                // `done` runs after the dialog closes; from savedLogins it redraws the login rows.
                dlg.dismiss(); done()
            }
        }
        dlg.show()
    }

    /** Asks before deleting a store together with its saved logins and profile data. */
    fun confirmDelete(a: Activity, s: Store, onDeleted: () -> Unit) {
        // onDeleted runs before the three removals below, so anything it triggers still finds the
        // store's data present.
        AlertDialog.Builder(a)
            .setTitle(R.string.delete_store)
            .setMessage(a.getString(R.string.delete_confirm, s.name))
            .setPositiveButton(R.string.delete) { _, _ ->
                onDeleted()
                // The store record, its credentials and its profile data are removed one after
                // another, keyed by the same store id.
                StoreRepo.get(a).delete(s.id)
                CredentialVault.get(a).removeStore(s.id)
                Profiles.delete(s.id)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Asks before clearing this store's profile data, leaving other stores alone.
     * [closePages] runs first so the store's pages are closed before the profile
     * is deleted.
     */
    fun confirmClear(a: Activity, s: Store, closePages: () -> Unit) {
        // Only profile data is cleared; the store record and its saved logins stay.
        AlertDialog.Builder(a)
            .setTitle(a.getString(R.string.clear_title, s.name))
            .setMessage(R.string.clear_body)
            .setPositiveButton(R.string.clear_ok) { _, _ ->
                closePages()
                // Runs after closePages so the store's pages are already closed when its profile
                // goes.
                Profiles.delete(s.id)
                // The confirmation toast shows only after the delete call has returned.
                GroupsUi.toast(a, R.string.clear_done)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Opens SettingsActivity on top of the calling activity.
     */
    fun settings(a: Activity) =
        a.startActivity(Intent(a, SettingsActivity::class.java))

    /**
     * Format a stored ISO-8601 timestamp in the device's local zone and locale.
     * Falls back to the raw ISO on a parse error.
     */
    fun localTime(iso: String): String = try {
        // Any parse failure, including an empty string or a timestamp without zone, returns the
        // input unchanged instead of throwing.
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
    } catch (_: Exception) { iso }

    /**
     * GONE also frees the view's layout space, unlike INVISIBLE.
     */
    fun gone(v: View) { v.visibility = View.GONE }

    /** Tells the user the system WebView is too old. */
    fun webViewTooOld(a: Activity) {
        // Information only: the single OK button just closes the dialog.
        AlertDialog.Builder(a)
            .setTitle(R.string.webview_old_title)
            .setMessage(R.string.webview_old_msg)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
