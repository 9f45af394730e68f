package com.telnono.drivekit.network.implementation.ngp.model

import com.telnono.drivekit.storage.entities.ActivityType

/**
 * The when has no else branch, so a new ActivityType fails to compile until it is mapped here.
 */
internal object TripTypeMapper {

    /**
     * Driving events are acceleration (ACC) events; drive and park activities belong to the trip.
     */
    fun toNgpTripType(type: ActivityType): NgpTripType =
        when (type) {
            ActivityType.ACCELERATION, ActivityType.BRAKING, ActivityType.CORNERING, ActivityType.SWERVE -> NgpTripType.ACC
            ActivityType.DRIVE, ActivityType.PARK -> NgpTripType.TRIP
        }
}
