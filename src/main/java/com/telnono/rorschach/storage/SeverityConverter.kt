/*
 * Lets Room store a LogSeverity as its int and read it back; an int matching no entry throws
 * NoSuchElementException.
 */
package com.telnono.rorschach.storage

import androidx.room.TypeConverter
import com.telnono.rorschach.storage.model.LogSeverity

/**
 * Stores a [LogSeverity] as its value.
 */
class SeverityConverter {

    @TypeConverter
    fun toInt(severity: LogSeverity): Int = severity.value

    @TypeConverter
    fun fromInt(value: Int): LogSeverity = LogSeverity.entries.first { it.value == value }
}
