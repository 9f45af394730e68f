package com.telnono.drivekit.shared.configuration

import com.telnono.drivekit.shared.model.DKConfigurationMode
import com.telnono.drivekit.shared.model.DKCrashType
import com.telnono.drivekit.shared.model.DKDataSyncMode
import com.telnono.drivekit.shared.model.DKDistractionType
import com.telnono.drivekit.shared.model.DKEnvironment
import com.telnono.drivekit.shared.model.DKEventType
import com.telnono.drivekit.shared.model.DKMigrationType
import com.telnono.drivekit.shared.model.DKTripDetectionMode

/**
 * Contains the configuration of the SDK functionalities.
 *
 * @property mode The mode in which the configuration will be used for trip detection.
 * @property environment The environment in which the configuration will be used for trip detection.
 * @property migrationType The type way of fetching the users trips from previous versions.
 * @property tripDetectionMode The mode which defines which means to use to detect trips.
 * @property monitoredEvents The list of events that trips will monitor and present on trip analysis.
 * @property monitoredCrashes The list of crashes that trips will monitor and present on trip analysis.
 * @property monitoredDistractions The list of distractions that trips will monitor and present on trip analysis.
 * @property lowBatteryModeThreshold The battery charge state at which the SDK will enter low battery mode.
 * @property alwaysOn Tells SDK to be always on and always track trips.
 * @property syncWifiOnly Defines if only wifi will be used to upload trips data to the server.
 * @property useLocationCorrection Defines if GPS should use map match location correction.
 * @property notificationIcon The icon displayed on foreground notifications.
 * @property notificationMessages The messages used for notifications.
 * @property dataSyncMode The mode used to synchronize data.
 * @property multiDriverConfiguration The multi-driver configuration.
 */
data class DKConfiguration(
    val mode: DKConfigurationMode,
    val environment: DKEnvironment,
    val migrationType: DKMigrationType,
    val tripDetectionMode: DKTripDetectionMode,
    val monitoredEvents: List<DKEventType>,
    val monitoredCrashes: List<DKCrashType>,
    val monitoredDistractions: List<DKDistractionType>,
    val lowBatteryModeThreshold: Float,
    val alwaysOn: Boolean,
    val syncWifiOnly: Boolean,
    val useLocationCorrection: Boolean,
    val notificationIcon: Int,
    val notificationMessages: List<DKNotificationMessage>,
    val dataSyncMode: DKDataSyncMode,
    val multiDriverConfiguration: DKMultiDriverConfiguration
)
