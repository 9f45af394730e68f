/*
 * Room table row for one motion sample of a trip, holding acceleration, magnetic, quaternion,
 * rotation and linear-acceleration axes, an uptime, a processed flag and the TimeIdentifiable
 * timestamp.
 */
package com.telnono.drivekit.storage.entities

import android.os.SystemClock
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telnono.octokit.common.TimeIdentifiable
import com.telnono.octokit.extensions.getIso8601

@Entity(tableName = MotionEntity.TYPE)
data class MotionEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val entryId: Long? = null,

    var tripId: Long,
    var gx: Double,
    var gy: Double,
    var gz: Double,
    var accuracy : Int,
    var magX: Double,
    var magY: Double,
    var magZ: Double,
    var quatX: Double,
    var quatY: Double,
    var quatZ: Double,
    var quatW: Double,
    var rotX: Double,
    var rotY: Double,
    var rotZ: Double,
    var linearX: Double,
    var linearY: Double,
    var linearZ: Double,

    var systemUptime: Long = SystemClock.elapsedRealtime(),
    var processed: Boolean = true,

    override var timestamp: Long
) : TimeIdentifiable {
    override fun toString(): String {
        // The labels are short: ma is accuracy, mx to mz are the magnetic axes and ux to uz are
        // the linear axes.
        return "MotionEntity(id=$entryId, tripId=$tripId, gx=$gx, gy=$gy, gz=$gz, ma=$accuracy, mx=$magX, my=$magY, mz=$magZ, qx=$quatX, qy=$quatY, qz=$quatZ, qw=$quatW, rx=$rotX, ry=$rotY, rz=$rotZ, ux=$linearX, uy=$linearY, uz=$linearZ, systemUptime=$systemUptime, processed=$processed, timestamp=${timestamp.getIso8601()})"
    }

    companion object {
        const val TYPE = "motion"
    }
}
