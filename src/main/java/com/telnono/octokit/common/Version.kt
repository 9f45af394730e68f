package com.telnono.octokit.common

/**
 * A dotted version such as "2.14" or "3.9.0", ordered numerically component by component; a
 * missing component counts as 0, so "2.1" equals "2.1.0". [toString] gives back the original text.
 */
class Version(private val text: String) : Comparable<Version> {

    /**
     * A part keeps only its leading digits, and a part with none becomes 0: "1.2b.x" gives [1, 2,
     * 0].
     */
    private val components: List<Int> = text
        .trim { it.isWhitespace() || it == '\u0000' }
        .split('.')
        .map { part -> part.trim().takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    val major: Int get() = component(0)
    val minor: Int get() = component(1)
    val patch: Int get() = component(2)

    private fun component(index: Int) = components.getOrElse(index) { 0 }

    override fun compareTo(other: Version): Int {
        // Runs over the longer list; missing parts count as 0, so "2.1" versus "2.1.1" compares 0
        // with 1.
        for (index in 0 until maxOf(components.size, other.components.size)) {
            val result = component(index).compareTo(other.component(index))
            if (result != 0) return result
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

    /**
     * Trailing zeros are dropped so "2.1" and "2.1.0", being equal, hash alike.
     */
    override fun hashCode(): Int = components.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = text

    /**
     * The version as "major.minor.patch".
     */
    fun getVersionForServer(): String = "$major.$minor.$patch"
}

fun String.toVersion(): Version = Version(this)
