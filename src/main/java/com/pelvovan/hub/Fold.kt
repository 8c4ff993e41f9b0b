package com.pelvovan.hub

import android.content.Context
import android.content.SharedPreferences

/**
 * O estado de "grupo recolhido" persistido no SharedPreferences "hub-settings".
 */
object Fold {

    /** Arquivos fora de qualquer grupo. */
    const val UNGROUPED = "_ungrouped"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("hub-settings", Context.MODE_PRIVATE)

    fun collapsed(context: Context): Set<String> =
        prefs(context).getStringSet("foldedGroups", emptySet()) ?: emptySet()

    fun isCollapsed(context: Context, key: String): Boolean =
        key in collapsed(context)

    /** Liga/desliga o recolher do grupo [key]. */
    fun set(context: Context, key: String, folded: Boolean) {
        val next = collapsed(context).toMutableSet()
        if (folded) next.add(key) else next.remove(key)
        prefs(context).edit().putStringSet("foldedGroups", next).apply()
    }
}
