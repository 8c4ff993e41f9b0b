/*
 * A store's avatar: up to two initials on a colour taken from the store's override, or picked from
 * the palette by its name.
 */
package com.pelvovan.hub

object Avatar {
    /** Hex text and ARGB colour of each swatch. */
    val PALETTE: List<Pair<String, Long>> = listOf(
        "#1E88E5" to 0xFF1E88E5, "#43A047" to 0xFF43A047, "#E53935" to 0xFFE53935,
        "#8E24AA" to 0xFF8E24AA, "#FB8C00" to 0xFFFB8C00, "#00897B" to 0xFF00897B,
        "#3949AB" to 0xFF3949AB, "#6D4C41" to 0xFF6D4C41)

    fun initials(name: String): String {
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when {
            words.isEmpty() -> "?"
            words.size == 1 -> words[0].take(2).uppercase()
            else -> (words[0].take(1) + words[1].take(1)).uppercase()
        }
    }

    fun color(s: Store): Int {
        PALETTE.firstOrNull { it.first.equals(s.avatarColor, ignoreCase = true) }?.let { return it.second.toInt() }
        return PALETTE[Math.floorMod(s.name.trim().lowercase().hashCode(), PALETTE.size)].second.toInt()
    }
}
