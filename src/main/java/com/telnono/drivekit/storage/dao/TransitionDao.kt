/*
 * Appends trip state transitions, with no conflict strategy, so a duplicate key aborts, and reads
 * a trip's transitions back in timestamp order.
 */
package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.TripTransitionEntity

@Dao
internal interface TransitionDao : RawQueryableDao<TripTransitionEntity> {

    @Insert
    fun insertTransition(transition: TripTransitionEntity)

    @Query("SELECT * FROM transition WHERE tripId = :tripId ORDER BY timestamp")
    fun getTransitions(tripId: Long): List<TripTransitionEntity>
}
