/*
 * Wires the storage layer into dependency injection: invoking this object with a Koin Module adds
 * nine repository definitions to it. Each definition is scoped to DriveKit, so one repository
 * instance is shared for the life of a DriveKit scope instance, and callers ask for the interface
 * type rather than the implementation class. Nothing is registered until invoke is called, and
 * these definitions are resolved through a scope created for DriveKit.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.DeviceRepository
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.BatteryRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.storage.repository.implementation.CrashRepositoryImpl
import com.telnono.drivekit.storage.repository.implementation.DeviceRepositoryImpl
import com.telnono.drivekit.storage.repository.implementation.DistractionRepositoryImpl
import com.telnono.drivekit.storage.repository.implementation.EventRepositoryImpl
import com.telnono.drivekit.storage.repository.implementation.LocationRepositoryImpl
import com.telnono.drivekit.storage.repository.implementation.MotionRepositoryImpl
import com.telnono.drivekit.storage.repository.implementation.TransitionRepositoryImpl
import com.telnono.drivekit.storage.repository.implementation.BatteryRepositoryImpl
import com.telnono.drivekit.storage.repository.implementation.TripRepositoryImpl
import org.koin.core.module.Module
import org.koin.dsl.bind

// Registers each repository implementation in the DriveKit scope, bound to its interface.
internal object StorageModuleDefinition : Function1<Module, Unit> {
    /**
     * Implementing Function1<Module, Unit> lets this object be called like a function with the
     * module to fill; it returns nothing and only adds definitions to that module.
     */
    override fun invoke(module: Module) {
        with(module) {
            scope<DriveKit> {
                // scoped gives one shared instance per DriveKit scope instance, created lazily on
                // first request; bind adds the interface as a second type the same instance
                // answers to.
                scoped {
                    CrashRepositoryImpl()
                } bind CrashRepository::class

                scoped {
                    DeviceRepositoryImpl()
                } bind DeviceRepository::class

                scoped {
                    DistractionRepositoryImpl()
                } bind DistractionRepository::class

                scoped {
                    EventRepositoryImpl()
                } bind EventRepository::class

                scoped {
                    LocationRepositoryImpl()
                } bind LocationRepository::class

                scoped {
                    MotionRepositoryImpl()
                } bind MotionRepository::class

                scoped {
                    BatteryRepositoryImpl()
                } bind BatteryRepository::class

                scoped {
                    TripRepositoryImpl()
                } bind TripRepository::class

                // The order of these declarations carries no meaning: no constructor here takes
                // arguments, so no definition depends on another.
                scoped {
                    TransitionRepositoryImpl()
                } bind TransitionRepository::class
            }
        }
    }
}
