package com.telnono.drivekit.storage.repository

import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType

interface CrashRepository {

    fun getAllCrashes(): List<CrashEvent>

    fun findCrashesForTrip(tripId: Long): List<CrashEvent>

    /**
     * Nullable, because no crash may have this id.
     */
    fun findCrash(id: Long): CrashEvent?

    fun saveCrash(crash: CrashEvent, devIdentifier: String?, tripId: Long?)

    /**
     * devIdentifier and tripId may be null; every crash in the list gets the same two values.
     */
    fun saveCrashes(crashes: List<CrashEvent>, devIdentifier: String?, tripId: Long?)

    fun countCrashes(tripId: Long): Int

    fun deleteCrash(id: Long)

    /**
     * A null type deletes every crash.
     */
    fun deleteCrashesByType(type: CrashType?)

    /**
     * Closes the database the crashes are stored in; the next read or write opens it again.
     */
    fun close()
}
