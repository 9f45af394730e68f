/*
 * Feeds location fixes from the Huawei fused location client into the processing inherited from
 * AbstractLocationManager, and keeps the request rate in line with the inherited frequency. start
 * and stop, under the inherited lock, register or undo three inputs: a provider-change broadcast
 * receiver, configuration subscription, and a stale-location timer. Each of these inputs ends in
 * restartUpdates or applyFrequency. restartUpdates removes the current request and, unless the
 * frequency is DISABLED, issues a new one on the handler thread's looper. Each delivered fix is
 * dropped if frequency is DISABLED, the fix is missing or the fix is mocked; otherwise it is
 * mapped and handed to processLocation.
 */
package com.telnono.drivekit.location.implementation

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import com.telnono.drivekit.bluetooth.rootScope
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
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools

class HmsLocationManager internal constructor() : AbstractLocationManager(), ConfigurationListener {

	/**
	 * Resolved on first use from this object's own Koin scope when it is a KoinScopeComponent,
	 * otherwise from the root scope.
	 */
	override val configurationManager: ConfigurationManager by lazy(KoinPlatformTools.defaultLazyMode()) {
		when (this) {
			is KoinScopeComponent -> scope.get()
			else -> rootScope.get<ConfigurationManager>()
		}
	}

	/**
	 * Built lazily, so no Context is resolved and no client is created until the first request or
	 * removal of updates.
	 */
	private val fusedClient: FusedLocationProviderClient by lazy {
		val context = if (this is KoinScopeComponent) scope.get<Context>() else getKoin().scopeRegistry.rootScope.get()
		LocationServices.getFusedLocationProviderClient(context)
	}

	/**
	 * Remote configuration changes never affect the location request.
	 */
	override fun onRemoteConfigurationUpdated(oldConfiguration: RemoteConfiguration, newConfiguration: RemoteConfiguration) { }

	override fun onConfigurationUpdated(oldConfiguration: Configuration, newConfiguration: Configuration) {
		val locationRequired = ConfigurationChanges.requiresLocation(this, newConfiguration)
		val wasLocationRequired = ConfigurationChanges.requiresLocation(this, oldConfiguration)

		// Each flag is true only on a real transition: old not requiring location and new
		// requiring it sets locationWasEnabled, and the reverse sets locationWasDisabled; equal
		// values set neither.
		val locationWasEnabled = locationRequired && !wasLocationRequired
		val locationWasDisabled = !locationRequired && wasLocationRequired

		val motionDetectionModeWasChanged = oldConfiguration.mode != newConfiguration.mode
				|| oldConfiguration.tripDetectionMode != newConfiguration.tripDetectionMode

		// If both configurations require location and mode and tripDetectionMode are unchanged,
		// the current request is left running.
		if (motionDetectionModeWasChanged || locationWasDisabled || locationWasEnabled) {
			restartUpdates()
		}
	}

	/**
	 * Branches are tried in order, so a revoked permission is reported before disabled services
	 * when both happen at once.
	 */
	private val providerChangedReceiver = ProviderChangedReceiver {
		when {
			frequency != LocationFrequency.DISABLED && !hasPermission() -> {
				Log.f(text = "Location permission have been denied from Android settings", tag = LogTag.GPS)
				val error = LocationError.PermissionDenied()
				dispatchState(error)
				applyFrequency(LocationFrequency.DISABLED)
			}

			frequency != LocationFrequency.DISABLED && !isLocationServiceEnabled() -> {
				Log.f(text = "Location services have been disabled from Android settings", tag = LogTag.GPS)
				dispatchState(LocationError.ServicesDisabled())
				applyFrequency(LocationFrequency.DISABLED)
			}

			// Resumes at SLOW only once both permission and services are available again; any
			// other broadcast just rebuilds the current request.
			frequency == LocationFrequency.DISABLED && hasPermission() && isLocationServiceEnabled() -> {
				applyFrequency(LocationFrequency.SLOW)
			}

			else -> {
				restartUpdates()
			}
		}
	}

	private val locationCallback = object : LocationCallback() {

		override fun onLocationResult(locationResult: LocationResult) {
			// A result that arrives after the frequency became DISABLED is ignored instead of
			// processed.
			if (frequency == LocationFrequency.DISABLED) {
				return
			}
			val androidLocation = locationResult.lastLocation
			if (androidLocation == null) {
				Log.v(text = "Received GPS update but no location was delivered", tag = LogTag.GPS, target = LogTarget.LOCAL)
				return
			}

			// Android 11 (API 30) and below only offer the deprecated isFromMockProvider; isMock
			// exists from API 31.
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

			val location = LocationMapper.toLocation(androidLocation)
			processLocation(location)
		}
	}

	/**
	 * Does nothing if the device lacks GPS or the state is not IDLE, so a second start has no
	 * effect.
	 */
	override fun start() {
		lock.withLock {
			if (!DeviceCapabilities.hasGpsFeature()) {
				Log.f("Cannot start HMS fused location manager because GPS is not available", tag = LogTag.GPS)
				return@withLock
			}
			if (state != LocationManagerState.IDLE) {
				Log.v("Not starting HMS fused location manager because it's already started", tag = LogTag.GPS, target = LogTarget.CONSOLE)
				return@withLock
			}
			// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from the system or this app.
			ContextCompat.registerReceiver(scope.get<Context>(), providerChangedReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
            configurationManager.subscribe(this, serialExecutor)
            scheduleStaleLocationCheck { restartUpdates() }
            loadLastLocations()
            // The handler thread must exist before any request, because restartLocationUpdates
            // skips requesting when handlerThread is null.
            startHandlerThread()
            state = LocationManagerState.RUNNING
            // Wakes any thread waiting on the inherited condition for the state change.
            condition.signalAll()
		}
	}

    override fun stop() {
        lock.withLock {
            if (state != LocationManagerState.RUNNING) {
                Log.v("Not stopping HMS fused location manager because it's not running", tag = LogTag.GPS, target = LogTarget.CONSOLE)
                return@withLock
            }
	        // unregisterReceiver throws if the receiver is not registered; catching here lets the
	        // rest of the teardown still run.
	        try {
		        scope.get<Context>().unregisterReceiver(providerChangedReceiver)
	        } catch (e: Throwable) {
		        Log.e("Unable to unregister broadcast receiver providerChangedReceiver", throwable = e, tag = LogTag.GPS)
	        }
            configurationManager.unsubscribe(this)
            cancelStaleTimer()
            // Dropping to DISABLED happens before the handler thread is stopped.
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
				// Only the SLOW branch calls saveLocations after re-requesting.
				saveLocations()
			}
			LocationFrequency.FAST -> restartLocationUpdates()
		}
	}

	private fun stopLocationUpdates() {
		pendingLocations.clear()
		fusedClient.removeLocationUpdates(locationCallback)
	}

	@SuppressLint("MissingPermission")
	internal fun restartLocationUpdates() {
		// Pending locations are cleared and the old request removed first, so a new request never
		// runs alongside a previous one.
		pendingLocations.clear()

		fusedClient.removeLocationUpdates(locationCallback)

		val slowInterval: Long
		val fastestSlowInterval: Long

		// FAST asks for a fix every 1000 ms and accepts one every 500 ms.
		if (frequency == LocationFrequency.FAST) {
			slowInterval = 1 * 1000L /* 1 sec */
			fastestSlowInterval = 500L /* 500 millis */
		} else {
			// For SLOW, a configuration that requires location gives 120000 ms and 60000 ms;
			// otherwise the values are 60000 ms and 30000 ms.
			slowInterval = if (ConfigurationChanges.requiresLocation(this, configuration))
				120 * 1000L /* 120 sec */ else 60 * 1000L /* 60 sec */
			fastestSlowInterval = if (ConfigurationChanges.requiresLocation(this, configuration))
				60 * 1000L /* 60 sec */ else 30 * 1000L /* 30 sec */
		}

		val locationRequest = LocationRequest()
			.apply {
				priority = LocationRequest.PRIORITY_HIGH_ACCURACY
				interval = slowInterval
				fastestInterval = fastestSlowInterval
			}

		// With no handler thread, the old request is removed but no new one is made, so updates
		// stay off.
		handlerThread?.also { thread ->
			fusedClient.requestLocationUpdates(locationRequest, locationCallback, thread.looper)
		}
	}
}
