package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import androidx.room.Transaction
import androidx.sqlite.db.SimpleSQLiteQuery
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.TripEntity
import com.telnono.drivekit.storage.entities.TripEntityStatus

/**
 * Storage clean-up by age.
 */
@Dao
internal interface CleanupDao : RawQueryableDao<TripEntity> {

    /**
     * Deletes the trips that ended before [timestamp] and are sent or invalid, with all their rows,
     * and every other sent row stamped before [timestamp]. Unsent data and open trips stay.
     */
    @Transaction
    fun deleteTripData(timestamp: Long) {
        // The state and status codes are bound as their Int values.
        val sent = EntityState.SENT.value
        // Trips go first, so the orphan checks below also catch the rows of the trips removed
        // here.
        deleteEntitiesWithRawQuery(
            SimpleSQLiteQuery(
                "DELETE FROM trip WHERE endTime IS NOT NULL AND endTime < ? AND (state = ? OR status = ?)",
                arrayOf(timestamp, sent, TripEntityStatus.INVALID.value),
            ),
        )
        // Table names are written into the SQL because ? cannot bind them, so this list must hold
        // only fixed names.
        listOf("location", "event", "crash", "distraction").forEach { table ->
            deleteEntitiesWithRawQuery(
                SimpleSQLiteQuery(
                    "DELETE FROM $table WHERE tripId NOT IN (SELECT id FROM trip) OR (state = ? AND timestamp < ?)",
                    arrayOf(sent, timestamp),
                ),
            )
        }
        // Transitions go only with their trip, whatever their age.
        deleteEntitiesWithRawQuery(SimpleSQLiteQuery("DELETE FROM transition WHERE tripId NOT IN (SELECT id FROM trip)"))
        // Battery rows older than [timestamp] go whatever their send state.
        deleteEntitiesWithRawQuery(
            SimpleSQLiteQuery(
                "DELETE FROM battery WHERE tripId NOT IN (SELECT id FROM trip) OR timestamp < ?",
                arrayOf(timestamp),
            ),
        )
    }
}
