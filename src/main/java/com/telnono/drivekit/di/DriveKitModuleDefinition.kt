/*
 * Registers the SDK's services with Koin: invoke forwards the module to configure, which declares
 * one scope keyed by the DriveKit type and fills it with scoped definitions. Each definition is
 * built lazily the first time it is resolved in a scope instance and then reused there, and most
 * are also bound to an interface so lookups by that interface return the same object. Many
 * definitions hand construction to function objects that receive the scope and the call's
 * parameters. The BLE adapter depends on the Bluetooth connection manager, which must be
 * resolvable from the same scope or its parents.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.androidauto.implementation.AndroidAutoImpl
import com.telnono.drivekit.androidauto.AndroidAutoService
import com.telnono.drivekit.battery.implementation.BatteryMonitorImpl
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.configuration.implementation.ConfigurationManagerImpl
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.bluetooth.manager.BleManager
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.devicestate.DeviceStateChecker
import com.telnono.drivekit.devicestate.DeviceStateManager
import com.telnono.drivekit.distractions.manager.DistractionManagerImpl
import com.telnono.drivekit.distractions.manager.DistractionManager
import com.telnono.drivekit.drivingdetector.DrivingDetectorImpl
import com.telnono.drivekit.drivingdetector.DrivingDetector
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.lifecycle.implementation.LifecycleMonitorImpl
import com.telnono.drivekit.lifecycle.LifecycleMonitor
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.motion.activity.common.MotionActivityManager
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.implementation.ActivityRecognitionAltImpl
import com.telnono.drivekit.motion.activity.implementation.ActivityRecognitionLegacyImpl
import com.telnono.drivekit.motion.activity.implementation.UnsupportedMotionActivityManager
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.motion.sensor.SamplingSensor
import com.telnono.drivekit.network.common.NetworkClient
import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.triporiginestimator.implementation.TripOriginEstimator
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.drivekit.watchdog.WatchdogManager

import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.bind

/**
 * Koin module declaration for the DriveKit SDK. It registers the core services used
 * throughout the SDK, such as location providers, motion sensors and network clients,
 * as scoped instances inside the [DriveKit] scope.
 */
internal object DriveKitModuleDefinition : Function1<Module, Unit> {

    /**
     * Implementing Function1 lets this object be passed where a (Module) -> Unit declaration is
     * expected; it does nothing but forward to configure.
     */
    override fun invoke(module: Module) {

        module.configure()
    }

    /**
     * Declares the [DriveKit] scope and its scoped definitions, each bound to the
     * service type it is resolved by.
     */
    fun Module.configure() {
        // Definitions under this TypeQualifier can only be resolved from a scope created for the
        // DriveKit type, not from the root scope.
        scope(qualifier = TypeQualifier(DriveKit::class)) {

        //Location
        scoped { LocationProviderDefinition(this, it) as LocationManager2 }

        // Here this is the resolving Scope and it is the ParametersHolder given at resolution
        // time; both are forwarded to the definition function.
        scoped { GeofencingDefinition(this, it) } bind GeofencingManager::class

        // The explicit type argument makes MotionActivityManager the primary type, and bind adds
        // MotionActivityProvider as a second lookup key for the same instance.
        scoped<MotionActivityManager> {
            // Checks run top-down, so a device that supports both APIs gets the legacy
            // implementation; with neither, the unsupported manager is returned rather than
            // failing. The choice stays fixed for the life of the scope instance.
            when{
                DeviceCapabilities.supportsLegacyActivityRecognition() -> ActivityRecognitionLegacyImpl()
                DeviceCapabilities.supportsAltActivityRecognition() -> ActivityRecognitionAltImpl()
                else -> UnsupportedMotionActivityManager()
            }
        } bind MotionActivityProvider::class

        // These implementations take no constructor arguments, so any parameters passed at
        // resolution are ignored.
        scoped { AndroidAutoImpl() } bind AndroidAutoService::class

        scoped { BatteryMonitorImpl() } bind BatteryMonitor::class

        scoped { ConfigurationManagerImpl() } bind ConfigurationManager::class

        scoped { DeviceStateChecker() } bind DeviceStateManager::class

        // The heartbeat's view of the stored tags, read from the connection manager.
        scoped<BleManager> {
            // Resolved once when the adapter is created; the adapter then holds this reference for
            // as long as the scope lives.
            val manager = get<BluetoothConnectionManager>()
            object : BleManager {
                override val hasBluetoothPermission get() = manager.hasBluetoothPermission
                // The list is rebuilt on every read, so it tracks the manager's current devices;
                // the third and fifth constructor arguments are always null.
                override val devices get() = manager.devices.map { BleManager.Device(it.macAddress, it.type, null, it.id, null) }
                // Matches by serial against stored ids, not by MAC; true only when a matching
                // entry is also paired, and false when the stored list is empty.
                override fun isPaired(device: BleManager.Device) = manager.devices.any { it.id == device.serial && it.paired }
            }
        }

        scoped { DistractionManagerImpl() } bind DistractionManager::class

        scoped { DrivingDetectorImpl() } bind DrivingDetector::class

        scoped { LifecycleMonitorImpl() } bind LifecycleMonitor::class

        //Motion
        scoped { MotionSensorDefinition(this, it) } bind MotionSensor::class

        // The fallback sensor is a separate instance under SamplingSensor, so resolving
        // MotionSensor never returns it.
        scoped { MotionSensorFallbackDefinition(this, it) } bind SamplingSensor::class

        //networking
        scoped { NetworkClientDefinition(this, it) } bind NetworkClient::class



        //Detectors
        scoped { EventDetectorDefinition(this, it) } bind EventDetector::class
        // Like the others, these detector definitions receive the resolving scope and any
        // parameters.
        scoped { WatchdogDefinition(this, it) } bind WatchdogManager::class
        scoped { TripDetectorDefinition(this, it) } bind TripDetector::class
        scoped { TripOriginEstimatorDefinition(this, it) } bind TripOriginEstimator::class
        scoped { OfflineTripDetectorImplDefinition(this, it) } bind TripOfflineDetector::class
    }
    }
}
