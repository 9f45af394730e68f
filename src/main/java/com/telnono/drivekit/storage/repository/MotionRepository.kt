package com.telnono.drivekit.storage.repository

import com.telnono.drivekit.motion.sensor.model.Motion

interface MotionRepository {

    fun getMotions(tripId: Long): List<Motion>

    fun removeMotionsBefore(tripId: Long, timestamp: Long)

    fun removeMotionsAfter(tripId: Long, timestamp: Long)

    fun clear()

    fun removeMotions(tripId: Long)

    fun onStop()

    /**
     * Every motion in the list is stored under the one tripId.
     */
    fun addMotions(motions: List<Motion>, tripId: Long)

    /**
     * Sets the processed flag of the trip's motions stamped before [timestamp].
     */
    fun markMotionsSent(tripId: Long, processed: Boolean, timestamp: Long)

    fun hasMotions(tripId: Long): Boolean

    fun hasUnsentMotions(tripId: Long): Boolean

    /**
     * Keeps the distance of the trip with its motions, until they are removed.
     */
    fun insertDistance(tripId: Long, distance: Double)
}
