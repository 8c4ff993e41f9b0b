/*
 * As-you-type phone formatting: a leading "+" is kept and the digits are grouped 3-3-4, with the
 * rest of a longer number left in the last group.
 */
package com.pelvovan.hub

object Phone {
    fun partial(raw: String): String {
        val plus = raw.trimStart().startsWith("+")
        val d = raw.filter { it.isDigit() }
        val groups = listOf(d.take(3), d.drop(3).take(3), d.drop(6)).filter { it.isNotEmpty() }
        return (if (plus) "+" else "") + groups.joinToString(" ")
    }
}
