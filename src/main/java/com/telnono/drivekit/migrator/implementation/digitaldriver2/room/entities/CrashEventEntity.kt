/*
 * Room row for a stored crash event that keeps the Base64 payload and the beacon major and minor
 * numbers, with helpers that derive a hex beacon code, the mini type and whether the event was
 * sent.
 */
package com.telnono.drivekit.migrator.implementation.digitaldriver2.room.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Locale

@Entity(tableName = "crash_event")
class CrashEventEntity(

    @PrimaryKey(autoGenerate = true)
    val rowId: Long = 0L,

    var type: String,

    var sentAt: Long? = null,

    var ackAt: Long? = null,

    val timestampSeconds: Long,

    val buffer: String,

    val ble_uuid: String,

    val major: Long,

    val minor: Long,

    @ColumnInfo(defaultValue = "0")
    var active: Boolean = false,
) {

    fun buildHexCode(): String {
        val major = major.toString(16)
        val minor = minor.toString(16)

        // Prefixing zeros and then dropping major.length characters keeps the last 3 characters,
        // or the last 4 for minor: major 10 gives "a" then "00a", and minor 255 gives "00ff", so
        // the code is "100A00FF".
        val formattedMajor = ("000$major").substring(major.length)
        val formattedMinor = ("0000$minor").substring(minor.length)

        return "1$formattedMajor$formattedMinor".uppercase(Locale.getDefault())
    }

    fun getIsMini(): Boolean {
        return type.contains("MINI")
    }

    fun getHasSentAt(): Boolean {
        return sentAt?.let { it > -1L } ?: false
    }
}
