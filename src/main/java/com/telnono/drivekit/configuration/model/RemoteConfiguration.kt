/*
 * Holds backend-sent settings with their defaults and keeps them, one field to a key, in shared
 * preferences. save() writes every field in one synchronous commit, and load() reads each key
 * back, falling back field by field to a default instance. Longs, ints and booleans use the native
 * preference types. Doubles are stored as text and threshold lists as comma-joined text, since
 * preferences have neither a double nor an ordered-list type. The Context for both calls comes
 * from the DriveKit Koin scope.
 */
package com.telnono.drivekit.configuration.model

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import org.koin.core.component.get
import org.koin.core.scope.Scope

/**
 * Settings the backend sends: sync pacing and limits, clock and event-detection tolerances, the
 * tag's crash thresholds and firmware checks. Durations are in milliseconds. save() and load()
 * keep it in the SDK's plain preferences under `remoteConfiguration.*` keys.
 */
data class RemoteConfiguration(
    val syncInterval: Long = 5 * MINUTE,
    val syncHeartbeatInterval: Long = 24 * HOUR,
    val ntpTimeout: Long = MINUTE,
    val syncDataRetentionInterval: Long = 30 * DAY,
    val syncMaxTripPoints: Int = 1000,
    val syncMaxEvents: Int = 100,
    val syncMaxCrashes: Int = 10,
    val syncMaxDistractions: Int = 100,
    val smaasDetectionTimeout: Long = 30 * SECOND,
    val smaasDetectionCrashReliability: Double = 0.5,
    val smaasDetectionEventReliability: Double = 0.5,
    /** Six values for the tag's crash trigger thresholds; empty until the backend sends them. */
    val crashThresholds: List<UShort> = emptyList(),
    /** Four values for the retrofit tag's crash thresholds; empty until the backend sends them. */
    val crashThresholdsRetrofit: List<UShort> = emptyList(),
    val fotaCheckAfterPairing: Boolean = false,
    val fotaCheckInterval: Long = 24 * HOUR,
) : ScopedKoinComponent {

    /**
     * Lets get() in save() resolve the Context from the DriveKit scope.
     */
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    /**
     * Overwrites what was saved before; written synchronously.
     */
    fun save() {
        // commit = true writes before returning, so a load() right after sees these values. Every
        // field's key is rewritten, so no value from an earlier save survives.
        preferences(get()).edit(commit = true) {
            putLong(SYNC_INTERVAL_KEY, syncInterval)
            putLong(SYNC_HEARTBEAT_INTERVAL_KEY, syncHeartbeatInterval)
            putLong(NTP_TIMEOUT_KEY, ntpTimeout)
            putLong(SYNC_DATA_RETENTION_INTERVAL_KEY, syncDataRetentionInterval)
            putInt(SYNC_MAX_TRIP_POINTS_KEY, syncMaxTripPoints)
            putInt(SYNC_MAX_EVENTS_KEY, syncMaxEvents)
            putInt(SYNC_MAX_CRASHES_KEY, syncMaxCrashes)
            putInt(SYNC_MAX_DISTRACTIONS_KEY, syncMaxDistractions)
            putLong(SMAAS_DETECTION_TIMEOUT_KEY, smaasDetectionTimeout)
            putString(SMAAS_CRASH_RELIABILITY_KEY, smaasDetectionCrashReliability.toString())
            putString(SMAAS_EVENT_RELIABILITY_KEY, smaasDetectionEventReliability.toString())
            // Joined with commas, e.g. [100, 200] becomes "100,200", which toThresholds splits
            // back on the same separator.
            putString(CRASH_THRESHOLDS_KEY, crashThresholds.joinToString(","))
            putString(CRASH_THRESHOLDS_RETROFIT_KEY, crashThresholdsRetrofit.joinToString(","))
            putBoolean(FOTA_CHECK_AFTER_PAIRING_KEY, fotaCheckAfterPairing)
            putLong(FOTA_CHECK_INTERVAL_KEY, fotaCheckInterval)
        }
    }

    /**
     * The companion is its own Koin component, so load() can resolve the Context before any
     * instance exists.
     */
    companion object : ScopedKoinComponent {
        /**
         * Millisecond units for the defaults; 24 * HOUR is 86,400,000.
         */
        private const val SECOND = 1000L
        private const val MINUTE = 60 * SECOND
        private const val HOUR = 60 * MINUTE
        private const val DAY = 24 * HOUR

        /**
         * These key names are what sits on disk; renaming one makes load() miss the saved value
         * and fall back to the default.
         */
        internal const val SYNC_INTERVAL_KEY = "remoteConfiguration.syncInterval"
        internal const val SYNC_HEARTBEAT_INTERVAL_KEY = "remoteConfiguration.syncHeartbeatInterval"
        internal const val NTP_TIMEOUT_KEY = "remoteConfiguration.ntpTimeout"
        internal const val SYNC_DATA_RETENTION_INTERVAL_KEY = "remoteConfiguration.syncDataRetentionInterval"
        internal const val SYNC_MAX_TRIP_POINTS_KEY = "remoteConfiguration.syncMaxTripPoints"
        internal const val SYNC_MAX_EVENTS_KEY = "remoteConfiguration.syncMaxEvents"
        internal const val SYNC_MAX_CRASHES_KEY = "remoteConfiguration.syncMaxCrashes"
        internal const val SYNC_MAX_DISTRACTIONS_KEY = "remoteConfiguration.syncMaxDistractions"
        internal const val SMAAS_DETECTION_TIMEOUT_KEY = "remoteConfiguration.smaasDetectionTimeout"
        internal const val SMAAS_CRASH_RELIABILITY_KEY = "remoteConfiguration.smaasDetectionCrashReliability"
        internal const val SMAAS_EVENT_RELIABILITY_KEY = "remoteConfiguration.smaasDetectionEventReliability"
        internal const val CRASH_THRESHOLDS_KEY = "remoteConfiguration.crashThresholds"
        internal const val CRASH_THRESHOLDS_RETROFIT_KEY = "remoteConfiguration.crashThresholdsRetrofit"
        internal const val FOTA_CHECK_AFTER_PAIRING_KEY = "remoteConfiguration.fotaCheckAfterPairing"
        internal const val FOTA_CHECK_INTERVAL_KEY = "remoteConfiguration.fotaCheckInterval"

        override val scope: Scope
            get() = DriveKitDependencies.getDriveKitScope()

        // The same file Configuration.storeToSharedPrefs writes to.
        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(DriveKitDependencies.PACKAGE_NAME, Context.MODE_PRIVATE)

        /**
         * The configuration saved last; a key never saved, or a value that doesn't read back,
         * takes the default.
         */
        fun load(): RemoteConfiguration {
            // A default instance supplies every fallback, so the default values are defined only
            // in the constructor.
            val defaults = RemoteConfiguration()
            val prefs = preferences(get())
            // Each field falls back on its own, so a stored reliability of "abc" reads as 0.5
            // while the other fields keep their saved values.
            return RemoteConfiguration(
                syncInterval = prefs.getLong(SYNC_INTERVAL_KEY, defaults.syncInterval),
                syncHeartbeatInterval = prefs.getLong(SYNC_HEARTBEAT_INTERVAL_KEY, defaults.syncHeartbeatInterval),
                ntpTimeout = prefs.getLong(NTP_TIMEOUT_KEY, defaults.ntpTimeout),
                syncDataRetentionInterval = prefs.getLong(SYNC_DATA_RETENTION_INTERVAL_KEY, defaults.syncDataRetentionInterval),
                syncMaxTripPoints = prefs.getInt(SYNC_MAX_TRIP_POINTS_KEY, defaults.syncMaxTripPoints),
                syncMaxEvents = prefs.getInt(SYNC_MAX_EVENTS_KEY, defaults.syncMaxEvents),
                syncMaxCrashes = prefs.getInt(SYNC_MAX_CRASHES_KEY, defaults.syncMaxCrashes),
                syncMaxDistractions = prefs.getInt(SYNC_MAX_DISTRACTIONS_KEY, defaults.syncMaxDistractions),
                smaasDetectionTimeout = prefs.getLong(SMAAS_DETECTION_TIMEOUT_KEY, defaults.smaasDetectionTimeout),
                smaasDetectionCrashReliability = prefs.getString(SMAAS_CRASH_RELIABILITY_KEY, null)
                    ?.toDoubleOrNull() ?: defaults.smaasDetectionCrashReliability,
                smaasDetectionEventReliability = prefs.getString(SMAAS_EVENT_RELIABILITY_KEY, null)
                    ?.toDoubleOrNull() ?: defaults.smaasDetectionEventReliability,
                crashThresholds = prefs.getString(CRASH_THRESHOLDS_KEY, null)
                    ?.toThresholds() ?: defaults.crashThresholds,
                crashThresholdsRetrofit = prefs.getString(CRASH_THRESHOLDS_RETROFIT_KEY, null)
                    ?.toThresholds() ?: defaults.crashThresholdsRetrofit,
                fotaCheckAfterPairing = prefs.getBoolean(FOTA_CHECK_AFTER_PAIRING_KEY, defaults.fotaCheckAfterPairing),
                fotaCheckInterval = prefs.getLong(FOTA_CHECK_INTERVAL_KEY, defaults.fotaCheckInterval),
            )
        }

        // "" is an empty list; any part that is not a 16-bit unsigned number voids the whole list.
        private fun String.toThresholds(): List<UShort>? =
            if (isEmpty()) emptyList()
            else split(",").map { it.toUShortOrNull() ?: return null }
    }
}
