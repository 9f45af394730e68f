/*
 * Defines the Room row for one crash event, held in the "crash" table. It stores the raw event
 * buffer with its timestamp, the device and trip it belongs to, and a send state that starts as
 * UNSENT.
 */
package com.telnono.drivekit.storage.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telnono.drivekit.eventdetector.model.BufferedEvent
import com.telnono.octokit.common.TimeIdentifiable
import com.telnono.octokit.extensions.iso8601

/**
 * This is a plain class, not a data class, so equals and hashCode compare identity rather than
 * field values. A null entityId lets Room generate the key on insert.
 */
@Entity(tableName = CrashEntity.CRASH_TYPE_KEY)
internal class CrashEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val entityId: Long? = null,
    val deviceId: String? = null,
    var tripId: Long? = null,
    var type: CrashEntityType,
    override var buffer: ByteArray,
    override var timestamp: Long,
    var state: EntityState = EntityState.UNSENT
) : BufferedEvent, TimeIdentifiable {
    companion object {
        internal const val CRASH_TYPE_KEY = "crash"
    }

    /**
     * The buffer bytes are left out of the text, and the timestamp is shown in ISO 8601 form
     * through the iso8601 extension.
     */
    override fun toString(): String = "CrashEntity(id=$entityId, deviceId=$deviceId, tripId=$tripId, type=$type, timestamp=${timestamp.iso8601}, state=$state)"
}
