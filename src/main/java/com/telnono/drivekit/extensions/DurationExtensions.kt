/*
 * Formats a Duration as readable text, either long ("2 days, 3 hours") or compact ("2 d 3 h").
 * Both forms split the value with toComponents, skip parts that are zero and drop the nanoseconds.
 */
package com.telnono.drivekit.extensions

import kotlin.time.Duration

fun Duration.formatDuration(): String {
    return toComponents { totalDays, hours, minutes, seconds, _ ->
        val sb = StringBuilder()

        if (totalDays > 0) {
            sb.append("$totalDays ${if (totalDays > 1) "days" else "day"}, ")
        }
        if (hours > 0) {
            sb.append("$hours ${if (hours > 1) "hours" else "hour"}, ")
        }
        if (minutes > 0) {
            sb.append("$minutes ${if (minutes > 1) "minutes" else "minute"}, ")
        }
        if (seconds > 0) {
            sb.append("$seconds ${if (seconds > 1) "seconds" else "second"}, ")
        }

        // Trims the last separator. Zero, negative and sub-second durations give an empty string.
        // Example: 90 minutes gives "1 hour, 30 minutes".
        sb.toString().removeSuffix(", ")
    }
}

fun Duration.formatDurationCompact(): String {
    return toComponents { totalDays, hours, minutes, seconds, _ ->
        val sb = StringBuilder()

        if (totalDays > 0) {
            sb.append("$totalDays d ")
        }
        if (hours > 0) {
            sb.append("$hours h ")
        }
        if (minutes > 0) {
            sb.append("$minutes m ")
        }
        if (seconds > 0) {
            sb.append("$seconds s ")
        }

        // Example: 3725 seconds gives "1 h 2 m 5 s".
        sb.toString().removeSuffix(" ")
    }
}
