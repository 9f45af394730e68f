/*
 * Stores battery readings for a trip and reads them back. It converts between the trip-model
 * BatteryInfo and its stored record through BatteryDao. The DAO is injected lazily from the Koin
 * scope that `scope` returns, so that scope must be available before the first insert or read.
 */
package com.telnono.drivekit.storage.repository.implementation

import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.storage.dao.BatteryDao
import com.telnono.drivekit.storage.entities.toRecord
import com.telnono.drivekit.storage.entities.toTripModel
import com.telnono.drivekit.storage.repository.BatteryRepository
import com.telnono.drivekit.trip.model.BatteryInfo
import org.koin.core.component.inject
import org.koin.core.scope.Scope

internal class BatteryRepositoryImpl : BatteryRepository, ScopedKoinComponent {

    val batteryDao: BatteryDao by inject()

    override fun insertBattery(battery: BatteryInfo, tripId: Long) {
        batteryDao.insert(battery.toRecord(tripId))
    }

    /**
     * Returns the battery info converted from the stored records for this trip.
     */
    override fun getBatteries(tripId: Long): List<BatteryInfo> {
        return batteryDao.getBatteriesByTrip(tripId).map { it.toTripModel() }
    }
    override val scope: Scope
        get() = DriveKitDependencies.scope()
}
