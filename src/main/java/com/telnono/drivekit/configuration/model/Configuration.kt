/*
 * Holds the settings of a DriveKit instance as a Moshi-serializable data class and keeps the
 * latest one as JSON in the app's private SharedPreferences. storeToSharedPrefs gets a Context
 * through the Koin scope returned by the scope property, serializes this instance with a shared
 * Moshi instance and writes it under CONFIGURATION_STORAGE_KEY. getStoredConfiguration in the
 * companion reads that key back with the same Moshi instance, so writing and reading agree on the
 * enum adapters and on the "type" label of notification messages. equals, hashCode and toString
 * are written by hand over all sixteen constructor properties, and a secondary constructor builds
 * a new instance from an existing one.
 */
package com.telnono.drivekit.configuration.model

import android.content.Context

import androidx.core.content.edit
import com.telnono.drivekit.R
import com.telnono.drivekit.bluetooth.multidriver.configuration.MultiDriverConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.distractions.model.DistractionTypeAdapter
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.CrashTypeAdapter
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.eventdetector.model.EventTypeAdapter
import com.telnono.drivekit.migrator.model.MigrationType
import com.telnono.drivekit.migrator.model.MigrationTypeAdapter
import com.telnono.drivekit.network.model.Environment
import com.telnono.drivekit.network.model.EnvironmentAdapter
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.trip.model.TripDetectionModeAdapter
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.koin.core.component.get
import org.koin.core.scope.Scope

/**
 * Configuration class used to configure DriveKit instance.
 */
@JsonClass(generateAdapter = true)
data class Configuration(
    /**
     * Enumeration defining the DriveKit operating mode.
     * @see [ConfigurationMode] for references.
     */
    @Json(name = "mode")
    var mode: ConfigurationMode = ConfigurationMode.SENSOR,
    /**
     * Enumeration defining the API environment
     * @see [Environment] for references.
     */
    @Json(name = "environment")
    var environment: Environment = Environment.NGP,
    /**
     * Enumeration explaining the migration status.
     * @see [MigrationType] for references.
     */
    @Json(name = "migrationType")
    var migrationType: MigrationType = MigrationType.NONE,
    /**
     * Set the way trip detection behaves.
     * @see [TripDetectionMode] for references.
     */
    @Json(name = "tripDetectionMode")
    var tripDetectionMode: TripDetectionMode = TripDetectionMode.AUTOMATIC,
    /**
     * Events that require to be monitored.
     * @see [EventType] for references.
     */
    @Json(name = "monitoredEvents")
    var monitoredEvents: List<EventType> = listOf(),
    /**
     * Crash types that require to be monitored.
     * @see [CrashType] for references.
     */
    @Json(name = "monitoredCrashes")
    var monitoredCrashes: List<CrashType> = listOf(),
    /**
     * Distractions that require to be monitored.
     * @see [DistractionType] for references.
     */
    @Json(name = "monitoredDistractions")
    var monitoredDistractions: List<DistractionType> = listOf(),
    /**
     * Level of phone battery under which DriveKit "Low battery" mode will be activated
     */
    @Json(name = "lowBatteryModeThreshold")
    var lowBatteryModeThreshold: Float = 0.0f,
    /**
     * Define if DriveKit engine should stay always on.
     */
    @Json(name = "alwaysOn")
    var alwaysOn: Boolean = false,
    /**
     * Do sync trip only when connected to wifi
     */
    @Json(name = "syncWifiOnly")
    var syncWifiOnly: Boolean = false,
    /**
     * Whether location correction is used. False by default.
     */
    @Json(name = "useLocationCorrection")
    var useLocationCorrection: Boolean = false,
    /**
     * Notification small icon
     */
    @Json(name = "notificationIcon")
    var notificationIcon: Int = R.drawable.logo_octo,
    /**
     * List of the possible messages used in the notifications
     */
    @Json(name = "notificationMessages")
    var notificationMessages: List<NotificationMessage> = listOf(
        NotificationMessage.TripNotRecording("Trip not recording"),
        NotificationMessage.TripRecording("Trip recording"),
        NotificationMessage.Service("Running"),
    ),
    /**
     * Allow DriveKit to persist motion data.
     */
    @Json(name = "motionsPersistenceEnabled")
    var motionsPersistenceEnabled: Boolean = false,
    /**
     * Defines which trip data is synchronized.
     */
    @Json(name = "dataSyncMode")
    var dataSyncMode: DataSyncMode = DataSyncMode.COMPLETE,
    /**
     * Configuration object used to setup Multi-driver feature behavior.
     */
    @Json(name = "multiDriverConfiguration")
    var multiDriverConfiguration: MultiDriverConfiguration = MultiDriverConfiguration(),
) : ScopedKoinComponent {

    // Calls DriveKitDependencies on every access rather than caching a value, so Koin lookups made
    // from this instance, such as get<Context>() in storeToSharedPrefs, use whatever DriveKit
    // scope is current at call time.
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    //region Equals/hash code methods override

    override fun equals(other: Any?): Boolean {
        // Same reference means equal, with no field checks.
        if (this === other) {
            return true
        }
        // A null other gives a null javaClass, so null falls into this branch and returns false,
        // as does any object of another class.
        if (Configuration::class.java != other?.javaClass) {
            return false
        }
        // The cast cannot throw here, because the class check above has already confirmed that
        // other is a Configuration.
        val configuration = other as Configuration
        if (this.mode != configuration.mode) {
            return false
        }
        if (this.environment != configuration.environment) {
            return false
        }
        if (this.migrationType != configuration.migrationType) {
            return false
        }
        if (this.tripDetectionMode != configuration.tripDetectionMode) {
            return false
        }
        if (setOf(this.monitoredEvents) != setOf(configuration.monitoredEvents)) {
            return false
        }
        if (setOf(this.monitoredCrashes) != setOf(configuration.monitoredCrashes)) {
            return false
        }
        if (setOf(this.monitoredDistractions) != setOf(configuration.monitoredDistractions)) {
            return false
        }
        // lowBatteryModeThreshold is a non-null Float, so this is a plain numeric comparison of
        // the two thresholds.
        if (this.lowBatteryModeThreshold != configuration.lowBatteryModeThreshold) {
            return false
        }
        if (this.alwaysOn != configuration.alwaysOn) {
            return false
        }
        if (this.syncWifiOnly != configuration.syncWifiOnly) {
            return false
        }
        if (this.useLocationCorrection != configuration.useLocationCorrection) {
            return false
        }
        if (this.notificationIcon != configuration.notificationIcon) {
            return false
        }
        if (setOf(this.notificationMessages) != setOf(configuration.notificationMessages)) {
            return false
        }
        if (this.dataSyncMode != configuration.dataSyncMode) {
            return false
        }
        // Equality here rests on MultiDriverConfiguration's own equals.
        if (this.multiDriverConfiguration != configuration.multiDriverConfiguration) {
            return false
        }
        // motionsPersistenceEnabled is checked last as the return value, so two configurations are
        // equal only when all sixteen properties have passed their checks.
        return this.motionsPersistenceEnabled == configuration.motionsPersistenceEnabled
    }

    // Folds the same sixteen properties that equals compares, so two configurations that equals
    // accepts also get the same hash, which keeps them usable as map keys or set members.
    override fun hashCode(): Int {
        // Each later step multiplies the running result by 31 before adding the next hash. For
        // example, if mode hashed to 1 and environment to 2, result would be 31 * 1 + 2 = 33 after
        // the next line.
        var result = mode.hashCode()
        result = 31 * result + environment.hashCode()
        result = 31 * result + migrationType.hashCode()
        result = 31 * result + tripDetectionMode.hashCode()
        // setOf(list) builds a set with a single element, the list, and a set's hash is the sum of
        // its elements' hashes, so this equals the list's own hash.
        result = 31 * result + setOf(monitoredEvents).hashCode()
        result = 31 * result + setOf(monitoredCrashes).hashCode()
        result = 31 * result + setOf(monitoredDistractions).hashCode()
        result = 31 * result + lowBatteryModeThreshold.hashCode()
        result = 31 * result + alwaysOn.hashCode()
        result = 31 * result + syncWifiOnly.hashCode()
        result = 31 * result + useLocationCorrection.hashCode()
        result = 31 * result + notificationIcon.hashCode()
        // This line hashes the list directly while equals wraps it in setOf. By the set-hash rule
        // above, both give the same value, so hashCode still agrees with equals.
        result = 31 * result + notificationMessages.hashCode()
        result = 31 * result + motionsPersistenceEnabled.hashCode()
        result = 31 * result + dataSyncMode.hashCode()
        result = 31 * result + multiDriverConfiguration.hashCode()
        return result
    }

    //endregion

    override fun toString(): String =
        "Configuration(environment=$environment, lowBatteryModeThreshold=$lowBatteryModeThreshold" +
            ", migrationType=$migrationType, mode=$mode, monitoredCrashes=$monitoredCrashes" +
            ", monitoredDistractions=$monitoredDistractions, monitoredEvents=$monitoredEvents" +
            ", motionsPersistenceEnabled=$motionsPersistenceEnabled, multiDriverConfiguration=" +
            "$multiDriverConfiguration, alwaysOn=$alwaysOn, syncWifiOnly=$syncWifiOnly" +
            ", tripDetectionMode=$tripDetectionMode, useLocationCorrection=$useLocationCorrection" +
            ", notificationIcon=$notificationIcon, notificationMessages=$notificationMessages" +
            ", dataSyncMode=$dataSyncMode)"

    /**
     * Copy constructor. Creates a new instance holding the values of the provided configuration.
     */
    constructor(configuration: Configuration) : this(
        mode = configuration.mode,
        environment = configuration.environment,
        migrationType = configuration.migrationType,
        tripDetectionMode = configuration.tripDetectionMode,
        monitoredEvents = configuration.monitoredEvents,
        monitoredCrashes = configuration.monitoredCrashes,
        monitoredDistractions = configuration.monitoredDistractions,
        lowBatteryModeThreshold = configuration.lowBatteryModeThreshold,
        alwaysOn = configuration.alwaysOn,
        syncWifiOnly = configuration.syncWifiOnly,
        useLocationCorrection = configuration.useLocationCorrection,
        notificationIcon = configuration.notificationIcon,
        notificationMessages = configuration.notificationMessages,
        motionsPersistenceEnabled = configuration.motionsPersistenceEnabled,
        dataSyncMode = configuration.dataSyncMode,
        multiDriverConfiguration = configuration.multiDriverConfiguration,
    )

    /**
     * Stores the Configuration object to SharedPreferences storage.
     *
     * @see [CONFIGURATION_STORAGE_KEY] for references
     */
    fun storeToSharedPrefs() {
        // Resolves the Context from the Koin scope returned by the scope property, so a Context
        // definition must be registered in the DriveKit scope before this is called.
        val context = get<Context>()
        // The file name and MODE_PRIVATE match those used by getStoredConfiguration; changing
        // either side alone would leave the reader looking in a different file.
        val appPreferences =
            context.getSharedPreferences("com.telnono.drivekit", Context.MODE_PRIVATE)
        // Uses the companion's Moshi instance, so the enum adapters and the polymorphic "type"
        // label written here are the ones getStoredConfiguration expects when reading.
        val adapter: JsonAdapter<Configuration> = moshi.adapter(Configuration::class.java)
        val json = adapter.toJson(this)
        // With commit = true the edit is written synchronously on the calling thread, replacing
        // any earlier JSON stored under the same key.
        appPreferences.edit(commit = true) {
            putString(CONFIGURATION_STORAGE_KEY, json)
        }
    }

    // Holds the storage key, the shared Moshi instance and the reader, so neither storing nor
    // reading needs a Configuration instance or the Koin scope.
    companion object {
        /**
         * The key used to store the configuration in SharedPreferences storage.
         */
        const val CONFIGURATION_STORAGE_KEY = "configuration.last"
        /**
         * The lazy delegate builds this Moshi once, on first use by either storeToSharedPrefs or
         * getStoredConfiguration, and reuses it afterwards.
         */
        private val moshi: Moshi by lazy {
            // Moshi asks added factories in the order they were added, so the polymorphic factory
            // and the enum adapters come before KotlinJsonAdapterFactory and handle their types
            // first. Each NotificationMessage is written with a "type" field set to one of the
            // three labels, and reading a label not registered here fails.
            Moshi
                .Builder()
                .add(
                    PolymorphicJsonAdapterFactory.of(
                        NotificationMessage::class.java,
                        "type"
                    )
                        .withSubtype(NotificationMessage.TripRecording::class.java, "TripRecording")
                        .withSubtype(NotificationMessage.TripNotRecording::class.java, "TripNotRecording")
                        .withSubtype(NotificationMessage.Service::class.java, "Service")
                )
                .add(ConfigurationModeAdapter)
                .add(EnvironmentAdapter)
                .add(MigrationTypeAdapter)
                .add(TripDetectionModeAdapter)
                .add(EventTypeAdapter)
                .add(CrashTypeAdapter)
                .add(DistractionTypeAdapter)
                .add(DataSyncModeAdapter)
                .add(KotlinJsonAdapterFactory())
                .build()
        }

        /**
         * Reads a stored Configuration from SharedPreferences storage.
         * Returns null when nothing, or only a blank value, is stored.
         */
        fun getStoredConfiguration(context: Context): Configuration? =
            context.getSharedPreferences(
                "com.telnono.drivekit",
                Context.MODE_PRIVATE
            ).getString(CONFIGURATION_STORAGE_KEY, null)
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    // A stored value that is not valid JSON for this shape makes fromJson throw
                    // instead of returning null.
                    moshi.adapter(Configuration::class.java).fromJson(it)
                }
    }
}
