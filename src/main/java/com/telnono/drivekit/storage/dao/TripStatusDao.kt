package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import androidx.room.Query
import com.telnono.drivekit.storage.entities.TripEntityStatus
import com.telnono.drivekit.storage.entities.TripTransitionEntity

/**
 * The transitions that brought a trip into a status, whose events are the causes of its start and
 * end.
 */
@Dao
internal interface TripStatusDao {

    /**
     * The transitions come back oldest first, and the list is empty when the trip never entered
     * the status.
     */
    @Query("SELECT * FROM transition WHERE tripId = :tripId AND destination = :status ORDER BY timestamp")
    fun findByStatus(tripId: Long, status: TripEntityStatus): List<TripTransitionEntity>
}
