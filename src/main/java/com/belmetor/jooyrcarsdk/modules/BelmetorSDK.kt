package com.belmetor.jooyrcarsdk.modules

import android.app.Application
import com.belmetor.jooyrcarsdk.modules.interfaces.BelmetorSDKHandler
import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.shared.configuration.DKConfiguration
import com.telnono.drivekit.shared.configuration.DKMultiDriverConfiguration
import com.telnono.drivekit.shared.configuration.DKNotificationMessage
import com.telnono.drivekit.shared.model.DKConfigurationMode
import com.telnono.drivekit.shared.model.DKCrashType
import com.telnono.drivekit.shared.model.DKDataSyncMode
import com.telnono.drivekit.shared.model.DKDistractionType
import com.telnono.drivekit.shared.model.DKEnvironment
import com.telnono.drivekit.shared.model.DKEventType
import com.telnono.drivekit.shared.model.DKMigrationType
import com.telnono.drivekit.shared.model.DKTripDetectionMode
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object BelmetorSDK {

    /**
     * The app's way into DriveKit: [initialize] names the handler, [setup] makes DriveKit with the
     * app's notification icon and texts and tells the handler what DriveKit reports, [register]
     * registers the device with the backend and, once it is registered, starts tracking.
     */
    object JDriveKit {

        /**
         * Volatile so that a handler set on one thread is seen by setup, or by a later initialize,
         * on another thread.
         */
        @Volatile
        private var bridge: HandlerBridge? = null

        fun initialize(context: Application, handler: BelmetorSDKHandler) {
            // The old bridge is unsubscribed first so that only the newest handler hears DriveKit.
            // Before setup there is no DriveKit yet, and setup subscribes the bridge instead.
            bridge?.let { old -> DriveKit.driveKit?.let { old.unsubscribe(it) } }
            bridge = HandlerBridge(handler).also { new -> DriveKit.driveKit?.let { new.subscribe(it) } }
        }

        /**
         * [notificationMessages] are the texts of DriveKit's foreground notifications; null shows
         * the app's name in each.
         */
        fun setup(context: Application, appName: String, iconId: Int, notificationMessages: List<DKNotificationMessage>?) {
            val driveKit = DriveKit.initialize(context, configuration(iconId, notificationMessages ?: listOf(
                DKNotificationMessage.TripNotRecording(appName),
                DKNotificationMessage.TripRecording(appName),
                DKNotificationMessage.Service(appName)
            )))
            // If no handler has been named yet, nothing is subscribed here; initialize subscribes
            // its bridge to this DriveKit later.
            bridge?.subscribe(driveKit)
        }

        fun sdkVersion(): String = DriveKit.sdkVersion

        fun stopTracking() {
            // Before setup there is nothing to stop, and this does nothing.
            DriveKit.driveKit?.stop()
        }

        /**
         * Registers the device and starts tracking; the outcome comes back as a success flag with
         * the exception that ended it, if any. Before [setup] nothing is registered.
         */
        suspend fun register(
            context: Application,
            voucherId: String,
            baseUrl: String,
            registrationCode: String,
            registrationUrl: String
        ): Pair<Boolean, Exception?> {
            // Without setup the backend is never called, and the answer is a failure.
            val driveKit = DriveKit.driveKit ?: return false to IllegalStateException("DriveKit is not set up")
            // The register callback resumes exactly once; resuming a continuation twice throws.
            return suspendCoroutine { continuation ->
                driveKit.register(voucherId, registrationCode, registrationUrl, baseUrl) { result ->
                    val error = result.exceptionOrNull() ?: runCatching { driveKit.start() }.exceptionOrNull()
                    // A Throwable that is not an Exception is wrapped. Success is (true, null),
                    // and a failure always carries an Exception.
                    continuation.resume((error == null) to (error as? Exception ?: error?.let { Exception(it) }))
                }
            }
        }

        /**
         * Every event, crash and distraction type DriveKit knows is monitored, and trips are
         * detected automatically.
         */
        private fun configuration(iconId: Int, messages: List<DKNotificationMessage>) = DKConfiguration(
            mode = DKConfigurationMode.SENSOR,
            environment = DKEnvironment.NGP,
            migrationType = DKMigrationType.NONE,
            tripDetectionMode = DKTripDetectionMode.AUTOMATIC,
            monitoredEvents = DKEventType.entries.toList(),
            monitoredCrashes = DKCrashType.entries.toList(),
            monitoredDistractions = DKDistractionType.entries.toList(),
            lowBatteryModeThreshold = 0.0f,
            alwaysOn = false,
            syncWifiOnly = false,
            useLocationCorrection = false,
            notificationIcon = iconId,
            notificationMessages = messages,
            dataSyncMode = DKDataSyncMode.COMPLETE,
            multiDriverConfiguration = DKMultiDriverConfiguration(10_000L, 30_000L, 10, 600_000L)
        )
    }
}
