/*
 * Feeds fixes from the fused provider into the base class's processLocation, and keeps the
 * location request in step with the frequency, the system settings and the configuration. start
 * registers a providers-changed receiver, subscribes to configuration changes, schedules the
 * stale-location check, loads stored locations and starts the handler thread, all under the lock
 * and before the state becomes RUNNING. stop undoes these steps under the same lock.
 * restartUpdates is the one place where the frequency becomes a request, and configuration
 * updates, provider changes and the stale check all call it.
 */
package com.telnono.drivekit.location.implementation

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.telnono.drivekit.configuration.ConfigurationChanges
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.location.LocationManagerState
import com.telnono.drivekit.location.common.AbstractLocationManager
import com.telnono.drivekit.location.common.ProviderChangedReceiver
import com.telnono.drivekit.location.model.LocationError
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.location.model.LocationMapper
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.utils.DeviceCapabilities
import kotlin.concurrent.withLock
import org.koin.core.component.get

/**
 * Location manager over Google Play Services' fused location provider.
 */
class FusedLocationManager internal constructor() : AbstractLocationManager(), ConfigurationListener {

    override val configurationManager: ConfigurationManager by lazy { get<ConfigurationManager>() }

    private val fusedClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(get<Context>())
    }

    override fun onRemoteConfigurationUpdated(oldConfiguration: RemoteConfiguration, newConfiguration: RemoteConfiguration) { }

    /**
     * Updates restart only when the mode or trip detection mode changes, or when the need for
     * location flips; a change to any other setting keeps the current request.
     */
    override fun onConfigurationUpdated(oldConfiguration: Configuration, newConfiguration: Configuration) {
        val locationRequired = ConfigurationChanges.requiresLocation(this, newConfiguration)
        val wasLocationRequired = ConfigurationChanges.requiresLocation(this, oldConfiguration)
        val motionDetectionModeWasChanged = oldConfiguration.mode != newConfiguration.mode
                || oldConfiguration.tripDetectionMode != newConfiguration.tripDetectionMode

        if (motionDetectionModeWasChanged || locationRequired != wasLocationRequired) {
            restartUpdates()
        }
    }

    /**
     * The branches are tried in order. While updates are enabled, lost permission takes precedence
     * over disabled services, and either case reports its error and then switches to DISABLED.
     * While disabled, having both permission and enabled services resumes at SLOW. Any other
     * change re-requests updates at the current frequency.
     */
    private val providerChangedReceiver = ProviderChangedReceiver {
        when {
            frequency != LocationFrequency.DISABLED && !hasPermission() -> {
                Log.f(text = "Location permission have been denied from Android settings", tag = LogTag.GPS)
                dispatchState(LocationError.PermissionDenied())
                applyFrequency(LocationFrequency.DISABLED)
            }

            frequency != LocationFrequency.DISABLED && !isLocationServiceEnabled() -> {
                Log.f(text = "Location services have been disabled from Android settings", tag = LogTag.GPS)
                dispatchState(LocationError.ServicesDisabled())
                applyFrequency(LocationFrequency.DISABLED)
            }

            frequency == LocationFrequency.DISABLED && hasPermission() && isLocationServiceEnabled() -> {
                applyFrequency(LocationFrequency.SLOW)
            }

            else -> restartUpdates()
        }
    }

    private val locationCallback = object : LocationCallback() {

        override fun onLocationResult(locationResult: LocationResult) {
            // Fixes still arriving after the frequency has gone to DISABLED are ignored.
            if (frequency == LocationFrequency.DISABLED) {
                return
            }
            // Only the last location of a batched result is used; any earlier locations in the
            // batch are not processed.
            val androidLocation = locationResult.lastLocation
            if (androidLocation == null) {
                Log.v(text = "Received GPS update but no location was delivered", tag = LogTag.GPS, target = LogTarget.LOCAL)
                return
            }
            // Location.isMock exists from API 31, so up to API 30 the deprecated
            // isFromMockProvider is read.
            val isMock = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                androidLocation.isFromMockProvider
            } else {
                androidLocation.isMock
            }
            if (isMock) {
                Log.w(text = "Received GPS update but mocked location was delivered", tag = LogTag.GPS)
                return
            }
            processLocation(LocationMapper.toLocation(androidLocation))
        }
    }

    override fun start() {
        lock.withLock {
            // Without the GPS feature, start returns and the state stays IDLE.
            if (!DeviceCapabilities.hasGpsFeature()) {
                Log.f("Cannot start fused location manager because GPS is not available", tag = LogTag.GPS)
                return@withLock
            }
            // A second start does nothing, so the receiver and the subscription are registered
            // only once.
            if (state != LocationManagerState.IDLE) {
                Log.v("Not starting fused location manager because it's already started", tag = LogTag.GPS, target = LogTarget.CONSOLE)
                return@withLock
            }
            ContextCompat.registerReceiver(get<Context>(), providerChangedReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
            // Configuration callbacks run on serialExecutor, not on the thread that calls start.
            configurationManager.subscribe(this, serialExecutor)
            scheduleStaleLocationCheck { restartUpdates() }
            loadLastLocations()
            // The handler thread must exist before any request is made, because
            // restartLocationUpdates makes no request without it.
            startHandlerThread()
            state = LocationManagerState.RUNNING
            // Wakes any threads waiting on condition so they see the new state.
            condition.signalAll()
        }
    }

    override fun stop() {
        lock.withLock {
            if (state != LocationManagerState.RUNNING) {
                Log.v("Not stopping fused location manager because it's not running", tag = LogTag.GPS, target = LogTarget.CONSOLE)
                return@withLock
            }
            // Unregistering throws if the receiver is not registered; the error is logged so that
            // the rest of stop still runs.
            try {
                get<Context>().unregisterReceiver(providerChangedReceiver)
            } catch (e: Throwable) {
                Log.e("Unable to unregister broadcast receiver providerChangedReceiver", throwable = e, tag = LogTag.GPS)
            }
            configurationManager.unsubscribe(this)
            cancelStaleTimer()
            // Called while the state is still RUNNING, because applyFrequency acts only while
            // running, and before the handler thread stops.
            applyFrequency(LocationFrequency.DISABLED)
            stopHandlerThread()
            state = LocationManagerState.IDLE
            condition.signalAll()
        }
    }

    override fun restartUpdates() {
        when (frequency) {
            LocationFrequency.DISABLED -> stopLocationUpdates()
            LocationFrequency.SLOW -> {
                restartLocationUpdates()
                // Only the SLOW branch saves the stored locations after requesting again.
                saveLocations()
            }
            LocationFrequency.FAST -> restartLocationUpdates()
        }
    }

    private fun stopLocationUpdates() {
        pendingLocations.clear()
        fusedClient.removeLocationUpdates(locationCallback)
    }

    /**
     * FAST asks for a fix every second (500 ms at the soonest), SLOW every 30 s. Without a handler
     * thread no request is made.
     */
    @SuppressLint("MissingPermission")
    private fun restartLocationUpdates() {
        // Locations pending from the previous request are cleared, so they are not mixed with
        // fixes from the new one.
        pendingLocations.clear()
        // The callback is removed before the new request, so it is never registered twice.
        fusedClient.removeLocationUpdates(locationCallback)

        val request = if (frequency == LocationFrequency.FAST) {
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).setMinUpdateIntervalMillis(500L).build()
        } else {
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 30 * 1000L).build()
        }

        // Updates are delivered on the handler thread's looper; a failed request is only logged,
        // and the state does not change.
        handlerThread?.also { thread ->
            fusedClient.requestLocationUpdates(request, locationCallback, thread.looper)
                .addOnFailureListener { Log.e("Fused location updates could not be requested", throwable = it, tag = LogTag.GPS) }
        }
    }
}
