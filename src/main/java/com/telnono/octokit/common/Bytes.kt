package com.telnono.octokit.common

import java.util.Locale

private val BYTE_UNITS = listOf("B", "KB", "MB", "GB", "TB")

/**
 * A byte count for humans, in steps of 1024: "512 B", "1.5 KB", "2.3 MB".
 */
fun Long.formatBytes(): String {
    var value = toDouble()
    var unit = 0
    // Stops at TB: 2048 TB prints as "2048.0 TB".
    while (value >= 1024 && unit < BYTE_UNITS.lastIndex) {
        value /= 1024
        unit++
    }
    // Below 1024 the exact count prints: 1023 gives "1023 B", 1536 gives "1.5 KB".
    return if (unit == 0) "$this B" else String.format(Locale.US, "%.1f %s", value, BYTE_UNITS[unit])
}
