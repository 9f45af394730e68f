/*
 * Declares distraction storage keyed by row id and grouped by trip id. Most operations come in a
 * per-trip form and an every-trip form, as with clearing, marking sent and deleting by type.
 * updateTripId accepts null as the trip id, unlike saveDistraction.
 */
package com.telnono.drivekit.storage.repository

import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.distractions.model.DistractionType

interface DistractionRepository {

    fun findDistraction(id: Long): Distraction?

    fun saveDistraction(distraction: Distraction, tripId: Long)

    /**
     * Limits the delete to one trip; the overload taking only types spans every trip.
     */
    fun deleteDistractionsOfTypes(tripId: Long, types: List<DistractionType>)

    fun clearDistractions()

    fun countDistractions(tripId: Long): Int

    fun markAllDistractionsSent()

    fun deleteDistractionsForTrip(tripId: Long)

    fun markDistractionsSent(tripId: Long)

    fun findDistractionsForTrip(tripId: Long): List<Distraction>

    fun deleteDistraction(id: Long)

    fun deleteDistractionsOfTypes(types: List<DistractionType>)

    fun updateTripId(id: Long, tripId: Long?)

    fun findDistractionOfType(tripId: Long, type: DistractionType): Distraction?

    fun updateEndTime(id: Long, time: Long)

    fun findDistractionsOfTypes(tripId: Long, types: List<DistractionType>): List<Distraction>

    fun updateStartTime(id: Long, time: Long)

    /**
     * Ends every open distraction of these types now, whatever its trip.
     */
    fun endOngoingDistractions(types: List<DistractionType>)

    /**
     * Removes the distractions that were never ended.
     */
    fun deleteInvalid()
}
