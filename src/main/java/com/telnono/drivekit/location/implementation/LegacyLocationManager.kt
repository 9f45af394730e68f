/*
 * Feeds raw GPS fixes from the platform LocationManager into the processing inherited from
 * AbstractLocationManager, and rate-limits them by the inherited frequency. start and stop, under
 * the inherited lock, register or undo three inputs: a provider-change broadcast receiver,
 * configuration subscription, and a stale-location timer. Each of these inputs ends in
 * restartUpdates or applyFrequency. restartUpdates removes the listener and, unless the frequency
 * is DISABLED, re-registers it on the handler thread's looper. Each fix that is not mocked is
 * mapped and passed to processLocation.
 */
package com.telnono.drivekit.location.implementation

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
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

class LegacyLocationManager internal constructor() : AbstractLocationManager(), ConfigurationListener {

    override val configurationManager: ConfigurationManager by lazy(KoinPlatformTools.defaultLazyMode()) {
        when (this) {
            is KoinScopeComponent -> scope.get()
            else -> rootScope.get<ConfigurationManager>()
        }
    }

	/**
	 * The system LocationManager is fetched from the scoped Context when this is a
	 * KoinScopeComponent, otherwise from the root scope, and only on first use.
	 */
	private val locationManagerLazy: LocationManager by lazy {
		val context = if (this is KoinScopeComponent) scope.get<Context>() else getKoin().scopeRegistry.rootScope.get<Context>()
		context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
	}

    override fun onRemoteConfigurationUpdated(oldConfiguration: RemoteConfiguration, newConfiguration: RemoteConfiguration) { }

    /**
     * Restarts only when the requires-location flag flips or mode or tripDetectionMode differs;
     * for example, old false and new true restarts, while two identical configurations do not.
     */
    override fun onConfigurationUpdated(oldConfiguration: Configuration, newConfiguration: Configuration) {
        val locationRequired = ConfigurationChanges.requiresLocation(this, newConfiguration)
        val wasLocationRequired = ConfigurationChanges.requiresLocation(this, oldConfiguration)

        val locationWasEnabled = locationRequired && !wasLocationRequired
        val locationWasDisabled = !locationRequired && wasLocationRequired

        val motionDetectionModeWasChanged = oldConfiguration.mode != newConfiguration.mode
                || oldConfiguration.tripDetectionMode != newConfiguration.tripDetectionMode

        if (motionDetectionModeWasChanged || locationWasDisabled || locationWasEnabled) {
            restartUpdates()
        }
    }

	/**
	 * Checks are ordered: lost permission first, then disabled services, then recovery to SLOW
	 * once both are available, else a plain restart.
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

			frequency == LocationFrequency.DISABLED && hasPermission() && isLocationServiceEnabled() -> {
				applyFrequency(LocationFrequency.SLOW)
			}

			else -> {
				restartUpdates()
			}
		}
	}

	/**
	 * Fixes flagged as mock are logged and discarded; the flag comes from isFromMockProvider up to
	 * API 30 and from isMock after that.
	 */
	private val locationListener = LocationListener { androidLocation ->
		if (if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) androidLocation.isFromMockProvider else androidLocation.isMock) {
			Log.w("Received GPS update but mocked location was delivered", tag = LogTag.GPS)
			return@LocationListener
		}

		val location = LocationMapper.toLocation(androidLocation)
		processLocation(location)
	}

	/**
	 * Returns without changes if the device has no GPS feature or the manager is not IDLE.
	 */
	override fun start() {
		lock.withLock {
			if (!DeviceCapabilities.hasGpsFeature()) {
				Log.f("Cannot start legacy location manager because GPS is not available", tag = LogTag.GPS)
				return@withLock
			}
			if (state != LocationManagerState.IDLE) {
				Log.v("Not starting legacy location manager because it's already started", tag = LogTag.GPS, target = LogTarget.CONSOLE)
				return@withLock
			}
			ContextCompat.registerReceiver(scope.get<Context>(), providerChangedReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
            configurationManager.subscribe(this, serialExecutor)
            scheduleStaleLocationCheck { restartUpdates() }
            loadLastLocations()
            // Must run before any request, since startLocationUpdates only registers when
            // handlerThread is non-null.
            startHandlerThread()
            state = LocationManagerState.RUNNING
            // Signals threads waiting on the inherited condition that the state is now RUNNING.
            condition.signalAll()
		}
	}

	override fun stop() {
        lock.withLock {
            if (state != LocationManagerState.RUNNING) {
                Log.v("Not stopping legacy location manager because it's not running", tag = LogTag.GPS, target = LogTarget.CONSOLE)
                return@withLock
            }
	        // A failed unregister is only logged, so unsubscription and the frequency drop still
	        // happen.
	        try {
		        scope.get<Context>().unregisterReceiver(providerChangedReceiver)
	        } catch (e: Throwable) {
		        Log.e("Unable to unregister broadcast receiver providerChangedReceiver", throwable = e, tag = LogTag.GPS)
	        }
            configurationManager.unsubscribe(this)
            // The frequency drop happens before the handler thread is stopped and the stale timer
            // cancelled.
            applyFrequency(LocationFrequency.DISABLED)
            stopHandlerThread()
            cancelStaleTimer()
            state = LocationManagerState.IDLE
            condition.signalAll()
        }
    }

    @SuppressLint("MissingPermission")
	override fun restartUpdates() {
		when (frequency) {
			LocationFrequency.DISABLED -> stopLocationUpdates()
			LocationFrequency.SLOW -> {
				startLocationUpdates()
				// Only SLOW also calls saveLocations after registering again.
				saveLocations()
			}
			LocationFrequency.FAST -> startLocationUpdates()
		}
	}

	private fun stopLocationUpdates() {
		pendingLocations.clear()
		locationManagerLazy.removeUpdates(locationListener)
	}

	@SuppressLint("MissingPermission")
	private fun startLocationUpdates() {
		// Clearing and removing first means the listener is never registered twice.
		pendingLocations.clear()
		locationManagerLazy.removeUpdates(locationListener)
		// FAST allows a fix every 1000 ms, SLOW every 30000 ms; the 0f distance below means
		// movement never filters updates.
		val minTime = if (frequency == LocationFrequency.FAST) {
			1 * 1000L /* 1 sec */
		} else {
			30 * 1000L /* 30 sec */
		}
		// Only GPS_PROVIDER is requested; if handlerThread is null nothing is registered after the
		// removal above.
		handlerThread?.also { thread ->
			locationManagerLazy.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				minTime,
				0f,
				locationListener,
				thread.looper
			)
		}
	}
}
