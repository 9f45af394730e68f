/*
 * Registers the storage DAOs as Koin definitions scoped to DriveKit, so each DriveKit scope
 * instance builds one DAO of each type on first request and reuses it. Every DAO except ConfigDao
 * is taken from the scope's DriveKitRoomDatabase, either through an inline lambda or through one
 * of the lazily created factory objects, so DatabaseModule's definitions must be loaded alongside
 * these for them to resolve.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.storage.dao.BatteryDao
import com.telnono.drivekit.storage.dao.CleanupDao
import com.telnono.drivekit.storage.dao.ConfigDao
import com.telnono.drivekit.storage.dao.CrashDao
import com.telnono.drivekit.storage.dao.DeviceDao
import com.telnono.drivekit.storage.dao.DistractionDao
import com.telnono.drivekit.storage.dao.EventDao
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.LocationDao2
import com.telnono.drivekit.storage.dao.SettingDao
import com.telnono.drivekit.storage.dao.TransitionDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.dao.TripStatusDao
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.module.Module
import org.koin.dsl.bind

/**
 * As a (Module) -> Unit, the object can be passed wherever a module-configuring function is
 * expected, and applied as DaoModule(module).
 */
internal object DaoModule : (Module) -> Unit {
    override fun invoke(module: Module) = registerDaos(module)

    private fun registerDaos(module: Module) {
        with(module) {
            // Instances are tied to the DriveKit scope's lifetime; closing that scope drops them
            // and a later scope builds fresh ones.
            scope<DriveKit> {
                scoped<BatteryDao> { get<DriveKitRoomDatabase>().batteryDao() } bind BatteryDao::class
                // ConfigDao is the one entry not built from DriveKitRoomDatabase here; its
                // construction lives in MotionsDaoDefinition.
                scoped<ConfigDao>(definition = MotionsDaoDefinition) bind ConfigDao::class
                scoped<CrashDao>(definition = crashDaoFactory) bind CrashDao::class
                scoped<SettingDao>(definition = settingDaoFactory) bind SettingDao::class
                scoped<DistractionDao>(definition = distractionDaoFactory) bind DistractionDao::class
                scoped<EventDao>(definition = eventDaoFactory) bind EventDao::class
                scoped<LocationDao>(definition = locationDaoFactory) bind LocationDao::class
                scoped<TripDao>(definition = tripDaoFactory) bind TripDao::class
                scoped<LocationDao2>(definition = locationDao2Factory) bind LocationDao2::class
                scoped<DeviceDao> { get<DriveKitRoomDatabase>().deviceDao() } bind DeviceDao::class
                scoped<TransitionDao> { get<DriveKitRoomDatabase>().transitionDao() } bind TransitionDao::class
                scoped<TripStatusDao> { get<DriveKitRoomDatabase>().tripStatusDao() } bind TripStatusDao::class
                scoped<CleanupDao> { get<DriveKitRoomDatabase>().cleanupDao() } bind CleanupDao::class
            }
        }
    }
}
