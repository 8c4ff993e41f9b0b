/*
 * Builds the dialogs that create, rename, delete and reorder groups, and the picker that moves a
 * store into a group, all on top of StoreRepo. One name prompt serves both create and rename, and
 * it stays open until the save handler returns null. Each action writes to StoreRepo first, then
 * shows a short toast and calls the caller's callback. The manage dialog rebuilds its whole list
 * from the repo after every change. Store and group names are matched after trimming and
 * lowercasing.
 */
package com.pelvovan.hub

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Collections

/**
 * Dialogs for creating, renaming, deleting, reordering groups and moving a
 * store between groups. Validation errors come from StoreRepo as GroupError.
 */
object GroupsUi {

    /**
     * Converts a dp count to pixels through Ui.dp for the given activity; every padding and button
     * size below goes through it.
     */
    private fun Int.dp(a: Activity) = Ui.dp(a, this)

    // ---- Validation ----

    fun errorText(a: Activity, e: GroupError): String = when (e.code) {
        "EMPTY" -> a.getString(R.string.group_name_required)
        "TAKEN" -> a.getString(R.string.group_name_taken)
        else -> e.code
    }

    // ---- Name prompt: "New group" / "Rename" ----

    fun promptName(
        a: Activity,
        title: Int,
        initial: String,
        onCancel: () -> Unit = {},
        onOk: (name: String) -> String?
    ): AlertDialog {
        // The cursor is placed after the initial text so a rename edits the current name.
        // LengthFilter cuts typed or pasted input at 40 characters.
        val input = EditText(a).apply {
            setText(initial); setSelection(initial.length)
            hint = a.getString(R.string.group_name_ph)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            filters = arrayOf(InputFilter.LengthFilter(GROUP_NAME_MAX))
        }
        val body = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(a), 8.dp(a), 20.dp(a), 0)
            addView(TextView(a).apply {
                text = a.getString(R.string.group_name); textSize = 13f
                setTextColor(Color.parseColor("#64748B"))
            })
            addView(input)
        }
        // onCancel runs for both the Cancel button and a back press or outside tap, so callers see
        // one cancel path.
        val d = AlertDialog.Builder(a)
            .setTitle(title)
            .setView(body)
            .setPositiveButton(R.string.save, null) // click handled in the show listener so errors keep the dialog open
            .setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .create()
        // getButton only returns the button once the dialog is shown, so the handler is attached
        // here. The raw, untrimmed text goes to onOk. A null result dismisses the dialog, and any
        // other string is shown as the field's error.
        d.setOnShowListener {
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val err = onOk(input.text.toString())
                if (err == null) d.dismiss() else input.error = err
            }
        }
        d.show()
        return d
    }

    /**
     * A GroupError becomes inline error text and keeps the prompt open. On success the toast shows
     * and onCreated receives the new Group. Only GroupError is caught here.
     */
    fun create(a: Activity, onCreated: (Group) -> Unit = {}, onCancel: () -> Unit = {}): AlertDialog {
        return promptName(a, R.string.group_new_title, "", onCancel) { name ->
            try {
                val g = StoreRepo.get(a).createGroup(name)
                toast(a, R.string.group_created)
                onCreated(g)
                null
            } catch (e: GroupError) {
                errorText(a, e)
            }
        }
    }

    /**
     * Uses the same flow as create, but prefilled with the current name. No onCancel is passed, so
     * cancelling does nothing beyond closing.
     */
    fun rename(a: Activity, g: Group, onDone: () -> Unit = {}): AlertDialog {
        return promptName(a, R.string.group_rename_title, g.name) { name ->
            try { StoreRepo.get(a).renameGroup(g.id, name); toast(a, R.string.group_renamed); onDone(); null }
            catch (e: GroupError) { errorText(a, e) }
        }
    }

    /**
     * The group is removed only when the confirm button is pressed. The toast and onDone follow
     * the removal, and Cancel leaves the repo untouched.
     */
    fun confirmDelete(a: Activity, g: Group, onDone: () -> Unit = {}) {
        AlertDialog.Builder(a)
            .setTitle(a.getString(R.string.group_delete_title, g.name))
            .setMessage(R.string.group_delete_body)
            .setPositiveButton(R.string.group_delete) { _, _ ->
                StoreRepo.get(a).removeGroup(g.id)
                toast(a, R.string.group_deleted); onDone()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ---- Manage groups dialog: rename / delete / reorder / create ----

    fun manage(a: Activity): AlertDialog {
        val repo = StoreRepo.get(a)
        // container holds only the rows and is emptied on every render. body keeps the header text
        // above it across renders.
        val container = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
        }
        val body = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(a), 4.dp(a), 12.dp(a), 8.dp(a))
            addView(TextView(a).apply {
                text = a.getString(R.string.groups_sub); textSize = 13f
                setTextColor(Color.parseColor("#64748B"))
                setPadding(0, 0, 8.dp(a), 8.dp(a))
            })
            addView(container)
        }

        // Re-reads both groups and stores from the repo on each call. This is how rename, delete,
        // create and reorder callbacks show current data without patching rows.
        fun render() {
            container.removeAllViews(); val groups = repo.groups()
            val stores = repo.list()
            if (groups.isEmpty()) container.addView(TextView(a).apply {
                text = a.getString(R.string.groups_empty); setTextColor(Color.GRAY)
                setPadding(0, 8.dp(a), 0, 8.dp(a))
            })
            // Each row's count is the number of stores whose group equals this group's name after
            // trimming and lowercasing. For example, a store tagged " Work " counts under "work".
            groups.forEachIndexed { i, g ->
                val count = stores.count {
                    it.group.trim().lowercase() == g.name.trim().lowercase()
                }
                val row = LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 2.dp(a), 0, 2.dp(a))
                    addView(TextView(a).apply {
                        text = "${g.name}  ·  $count"; textSize = 15f
                        setTextColor(Color.parseColor("#0F172A")); maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // Every icon is built the same way. The enabled flag greys out move-up on the
                    // first row (i > 0 fails) and move-down on the last row.
                    fun glyph(res: Int, desc: String, enabled: Boolean, act: () -> Unit): ImageButton =
                        Ui.icon(a, res, desc) { act() }.also { Ui.setIconEnabled(it, enabled) }
                    addView(glyph(R.drawable.ic_arrow_upward, a.getString(R.string.move_up_named, g.name), i > 0) {
                        // Builds the id list in displayed order, swaps this row with its
                        // neighbour, and hands the whole order to reorderGroups. With [A, B, C],
                        // tapping up on B gives [B, A, C]. The captured groups list stays current
                        // because render runs again right after.
                        val ids = groups.map { it.id }.toMutableList()
                        Collections.swap(ids, i, i - 1)
                        repo.reorderGroups(ids); render()
                    }, LinearLayout.LayoutParams(42.dp(a), 44.dp(a)))
                    addView(glyph(R.drawable.ic_arrow_downward, a.getString(R.string.move_down_named, g.name), i < groups.size - 1) {
                        val ids = groups.map { it.id }.toMutableList()
                        Collections.swap(ids, i, i + 1)
                        repo.reorderGroups(ids); render()
                    }, LinearLayout.LayoutParams(42.dp(a), 44.dp(a)))
                    addView(glyph(R.drawable.ic_edit, a.getString(R.string.group_rename_named, g.name), true) {
                        // Re-rendering on success refreshes the name and count shown in the row.
                        rename(a, g) { render() }
                    }, LinearLayout.LayoutParams(42.dp(a), 44.dp(a)))
                    addView(glyph(R.drawable.ic_delete, a.getString(R.string.group_delete_named, g.name), true) {
                        confirmDelete(a, g) { render() }
                    }, LinearLayout.LayoutParams(42.dp(a), 44.dp(a)))
                }
                container.addView(row)
            }
            // Brand-colored create action below the list.
            container.addView(TextView(a).apply {
                text = a.getString(R.string.group_new_plain)
                setTextColor(Ui.BRAND)
                setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_add, 0, 0, 0)
                compoundDrawableTintList = ColorStateList.valueOf(Ui.BRAND)
                compoundDrawablePadding = 6.dp(a)
                gravity = Gravity.CENTER_VERTICAL
                textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 12.dp(a), 0, 8.dp(a))
                // A group created here only triggers a re-render; it is not attached to any store.
                setOnClickListener { create(a, { render() }) }
            })
        }

        // Fills the list before the dialog is built. Done has no listener, so it just dismisses.
        render()
        return AlertDialog.Builder(a)
            .setTitle(R.string.manage_groups)
            .setView(ScrollView(a).apply { addView(body) })
            .setPositiveButton(R.string.done, null)
            .show()
    }

    // ---- Move a store to a group (Ungrouped / existing / + Create new…) ----

    fun moveTo(a: Activity, s: Store, onMoved: (Store) -> Unit = {}) {
        val repo = StoreRepo.get(a)
        val groups = repo.groups()
        // The label layout is Ungrouped at index 0, groups at 1..n in repo order, then Create new
        // last. The handler below depends on this layout.
        val labels: MutableList<String> = mutableListOf(a.getString(R.string.ungrouped))
        labels.addAll(groups.map { it.name })
        labels.add(a.getString(R.string.group_new))
        // A blank group maps to 0 and a matched group maps to its index plus one. A group name not
        // found among the groups also maps to 0. For example, with groups [Home, Work] and s.group
        // "work", indexOfFirst gives 1, so the checked item is 2.
        val currentIdx = if (s.group.isBlank()) 0 else
            groups.indexOfFirst { it.name.trim().lowercase() == s.group.trim().lowercase() }
                .let { if (it < 0) 0 else it + 1 }

        AlertDialog.Builder(a)
            .setTitle("${a.getString(R.string.ctx_move)} · ${s.name}")
            .setSingleChoiceItems(labels.toTypedArray(), currentIdx.coerceAtLeast(-1)) { d, which ->
                d.dismiss()
                // The dialog closes on any pick. Choosing the already-current item moves nothing.
                // A group item maps back to groups[which - 1].
                when (which) {
                    0 -> if (currentIdx != 0) moveStore(repo, s, a, onMoved, "")
                    // Opens the create prompt, and only a successfully created group receives the
                    // store. If the prompt is cancelled, the store keeps its group.
                    labels.lastIndex -> create(a, { g -> moveStore(repo, s, a, onMoved, g.name) })
                    else -> {
                        if (which != currentIdx) moveStore(repo, s, a, onMoved, groups[which - 1].name)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * repo.move returns the updated store, which is passed to onMoved. An empty group string means
     * ungrouped and selects that toast text.
     */
    private fun moveStore(repo: StoreRepo, s: Store, a: Activity, onMoved: (Store) -> Unit, group: String) {
        val updated = repo.move(s.id, group)
        val msg = if (group.isEmpty()) a.getString(R.string.moved_ungrouped) else a.getString(R.string.moved_to, group)
        toast(a, msg)
        onMoved(updated)
    }

    /**
     * Both overloads show a short toast; the Int form resolves a string resource first.
     */
    fun toast(a: Activity, res: Int) = toast(a, a.getString(res))
    fun toast(a: Activity, msg: String) = Toast.makeText(a, msg, Toast.LENGTH_SHORT).show()
}
