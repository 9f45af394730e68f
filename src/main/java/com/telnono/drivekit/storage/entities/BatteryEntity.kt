/*
 * Room table row for one battery reading: an optional trip id, two level values, a power-save flag
 * and the timestamp that TimeIdentifiable requires.
 */
package com.telnono.drivekit.storage.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telnono.octokit.common.TimeIdentifiable
import com.telnono.octokit.extensions.getIso8601

@Entity(tableName = BatteryEntity.TYPE)
class BatteryEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val entryId: Long = 0,
    var tripId: Long?,
    var state: BatteryEntityState,
    var level: Int,
    var levelMAh: Int,
    var powerSave: Boolean,

    override var timestamp: Long

) : TimeIdentifiable {
    override fun toString(): String {
        // The timestamp is shown through getIso8601, not as the raw Long.
        return "BatteryEntity(id=$entryId, tripId=$tripId, state=$state, level=$level, levelMAh=$levelMAh, powerSave=$powerSave, timestamp=${timestamp.getIso8601()})"
    }

    companion object {
        const val TYPE = "battery"
    }
}
