package com.telnono.drivekit.storage.repository

import com.telnono.drivekit.trip.model.BatteryInfo

interface BatteryRepository {

    /**
     * tripId links the reading to the trip that getBatteries reads by.
     */
    fun insertBattery(battery: BatteryInfo, tripId: Long)

    /**
     * The battery readings recorded during the trip.
     */
    fun getBatteries(tripId: Long): List<BatteryInfo>
}
