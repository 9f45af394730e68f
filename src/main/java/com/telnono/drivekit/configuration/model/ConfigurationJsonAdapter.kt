/*
 * Maps a Configuration to and from a JSON object with sixteen named properties, using Moshi. The
 * constructor builds one delegate adapter per property type from the given Moshi instance.
 * fromJson sends each recognised key to its delegate by the key's index in options, and toJson
 * writes every property in that same order. While reading, a bitmask records which properties were
 * seen. That mask decides whether Configuration is built through its primary constructor or
 * through a reflectively found defaults constructor that fills in whatever was absent, which is
 * looked up on first need and cached in constructorRef.
 */
package com.telnono.drivekit.configuration.model

import com.telnono.drivekit.bluetooth.multidriver.configuration.MultiDriverConfiguration
import com.telnono.drivekit.bluetooth.multidriver.configuration.MoshiAdapters
import com.telnono.drivekit.bluetooth.multidriver.configuration.StringLookup
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.migrator.model.MigrationType
import com.telnono.drivekit.network.model.Environment
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Holds no per-read state beyond the cached constructor, so one instance can serve repeated
 * fromJson and toJson calls; every other piece of parsing state lives in fromJson's locals.
 */
internal class ConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<Configuration>() {
    @Volatile
    private var constructorRef: Constructor<Configuration>? = null

    /**
     * selectName returns a name's position in this list, and that position is both the branch
     * number in fromJson and the bit cleared in mask0, so inserting or reordering names here must
     * shift all three together; for example "alwaysOn" is index 8 and clears 0x100.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("mode", "environment", "migrationType", "tripDetectionMode", "monitoredEvents", "monitoredCrashes", "monitoredDistractions", "lowBatteryModeThreshold", "alwaysOn", "syncWifiOnly", "useLocationCorrection", "notificationIcon", "notificationMessages", "motionsPersistenceEnabled", "dataSyncMode", "multiDriverConfiguration")

    private val nullableConfigurationModeAdapter: JsonAdapter<ConfigurationMode> =
        MoshiAdapters.adapterOf(moshi, ConfigurationMode::class.java, "mode", "adapter(...)")

    private val nullableEnvironmentAdapter: JsonAdapter<Environment> =
        MoshiAdapters.adapterOf(moshi, Environment::class.java, "environment", "adapter(...)")

    private val nullableMigrationTypeAdapter: JsonAdapter<MigrationType> =
        MoshiAdapters.adapterOf(moshi, MigrationType::class.java, "migrationType", "adapter(...)")

    private val nullableTripDetectionModeAdapter: JsonAdapter<TripDetectionMode> =
        MoshiAdapters.adapterOf(moshi, TripDetectionMode::class.java, "tripDetectionMode", "adapter(...)")

    /**
     * List properties get adapters for a parameterized List type with no qualifier annotations;
     * the trailing string is the property name, passed to Moshi for its diagnostics.
     */
    private val nullableListOfEventTypeAdapter: JsonAdapter<List<EventType>> = moshi.adapter(
            Types.newParameterizedType(List::class.java, EventType::class.java),
            emptySet(),
            "monitoredEvents")

    private val nullableListOfCrashTypeAdapter: JsonAdapter<List<CrashType>> = moshi.adapter(
            Types.newParameterizedType(List::class.java, CrashType::class.java),
            emptySet(),
            "monitoredCrashes")

    private val nullableListOfDistractionTypeAdapter: JsonAdapter<List<DistractionType>> = moshi.adapter(
            Types.newParameterizedType(List::class.java, DistractionType::class.java),
            emptySet(),
            "monitoredDistractions")

    private val floatAdapter: JsonAdapter<Float> =
        MoshiAdapters.adapterOf(moshi, Float::class.java, "lowBatteryModeThreshold", "adapter(...)")

    /**
     * One Boolean adapter serves all four boolean properties, alwaysOn, syncWifiOnly,
     * useLocationCorrection and motionsPersistenceEnabled, both when reading and when writing.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        MoshiAdapters.adapterOf(moshi, Boolean::class.java, "alwaysOn", "adapter(...)")

    /**
     * Used only for notificationIcon.
     */
    private val intAdapter: JsonAdapter<Int> =
        MoshiAdapters.adapterOf(moshi, Int::class.java, "notificationIcon", "adapter(...)")

    private val nullableListOfNotificationMessageAdapter: JsonAdapter<List<NotificationMessage>> = moshi.adapter(
            Types.newParameterizedType(List::class.java, NotificationMessage::class.java),
            emptySet(),
            "notificationMessages")

    private val nullableDataSyncModeAdapter: JsonAdapter<DataSyncMode> =
        MoshiAdapters.adapterOf(moshi, DataSyncMode::class.java, "dataSyncMode", "adapter(...)")

    private val nullableMultiDriverConfigurationAdapter: JsonAdapter<MultiDriverConfiguration> =
        MoshiAdapters.adapterOf(moshi, MultiDriverConfiguration::class.java, "multiDriverConfiguration", "adapter(...)")

    override fun toString(): String = StringLookup.buildString(35, "GeneratedJsonAdapter(Configuration)", "toString(...)")

    /**
     * Reads one JSON object and builds a Configuration from it. Keys may come in any order and
     * unknown keys are skipped. An explicit JSON null for any known key throws at once the
     * JsonDataException built by Util.unexpectedNull, naming that key. A missing key is not an
     * error here: its bit stays set in mask0, and Configuration's own default is used for it.
     */
    override fun fromJson(reader: JsonReader): Configuration {
        var mode: ConfigurationMode? = null
        var environment: Environment? = null
        var migrationType: MigrationType? = null
        var tripDetectionMode: TripDetectionMode? = null
        var monitoredEvents: List<EventType>? = null
        var monitoredCrashes: List<CrashType>? = null
        var monitoredDistractions: List<DistractionType>? = null
        var lowBatteryModeThreshold = 0.0f
        var alwaysOn = false
        var syncWifiOnly = false
        var useLocationCorrection = false
        var notificationIcon = 0
        var notificationMessages: List<NotificationMessage>? = null
        var motionsPersistenceEnabled = false
        var dataSyncMode: DataSyncMode? = null
        var multiDriverConfiguration: MultiDriverConfiguration? = null
        // Each property read clears its bit; remaining set bits mark properties that take their default.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // A name not in options yields -1. A key that appears twice is read twice: the later
            // value replaces the earlier one, and its bit simply stays cleared.
            when (reader.selectName(options)) {
                -1 -> {
                    // Both the unknown name and its whole value, nested objects included, must be
                    // consumed so the reader is positioned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    mode = nullableConfigurationModeAdapter.fromJson(reader)
                    // Checked right after reading, so the thrown error points at this key's
                    // position in the input.
                    if (mode == null) {
                        throw Util.unexpectedNull("mode", "mode", reader)
                    }
                    // Clearing bit 0 marks mode as supplied; the later keys follow the same
                    // pattern with 2, 4, 8 and so on, up to 0x8000 for key 15.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    environment = nullableEnvironmentAdapter.fromJson(reader)
                    if (environment == null) {
                        throw Util.unexpectedNull("environment", "environment", reader)
                    }
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    migrationType = nullableMigrationTypeAdapter.fromJson(reader)
                    if (migrationType == null) {
                        throw Util.unexpectedNull("migrationType", "migrationType", reader)
                    }
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    tripDetectionMode = nullableTripDetectionModeAdapter.fromJson(reader)
                    if (tripDetectionMode == null) {
                        throw Util.unexpectedNull("tripDetectionMode", "tripDetectionMode", reader)
                    }
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    monitoredEvents = nullableListOfEventTypeAdapter.fromJson(reader)
                    if (monitoredEvents == null) {
                        throw Util.unexpectedNull("monitoredEvents", "monitoredEvents", reader)
                    }
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    monitoredCrashes = nullableListOfCrashTypeAdapter.fromJson(reader)
                    if (monitoredCrashes == null) {
                        throw Util.unexpectedNull("monitoredCrashes", "monitoredCrashes", reader)
                    }
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    monitoredDistractions = nullableListOfDistractionTypeAdapter.fromJson(reader)
                    if (monitoredDistractions == null) {
                        throw Util.unexpectedNull("monitoredDistractions", "monitoredDistractions", reader)
                    }
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    // A JSON null makes the delegate return null, which the elvis operator turns
                    // into the same unexpected-null error before the primitive is assigned.
                    lowBatteryModeThreshold =
                        floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lowBatteryModeThreshold", "lowBatteryModeThreshold", reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    alwaysOn = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alwaysOn", "alwaysOn", reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    syncWifiOnly = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("syncWifiOnly", "syncWifiOnly", reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    useLocationCorrection =
                        booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("useLocationCorrection", "useLocationCorrection", reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    notificationIcon = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notificationIcon", "notificationIcon", reader)
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    notificationMessages = nullableListOfNotificationMessageAdapter.fromJson(reader)
                    if (notificationMessages == null) {
                        throw Util.unexpectedNull("notificationMessages", "notificationMessages", reader)
                    }
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    motionsPersistenceEnabled =
                        booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("motionsPersistenceEnabled", "motionsPersistenceEnabled", reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                14 -> {
                    dataSyncMode = nullableDataSyncModeAdapter.fromJson(reader)
                    if (dataSyncMode == null) {
                        throw Util.unexpectedNull("dataSyncMode", "dataSyncMode", reader)
                    }
                    mask0 = mask0 and 0x4000.inv()
                }
                15 -> {
                    multiDriverConfiguration = nullableMultiDriverConfigurationAdapter.fromJson(reader)
                    if (multiDriverConfiguration == null) {
                        throw Util.unexpectedNull("multiDriverConfiguration", "multiDriverConfiguration", reader)
                    }
                    mask0 = mask0 and 0x8000.inv()
                }
            }
        }
        // endObject needs every member of the object consumed, which the loop above ensures by
        // reading or skipping each value.
        reader.endObject()
        // All sixteen properties were present: use the primary constructor.
        if (mask0 == 0xffff0000.toInt()) {
            // The casts cannot fail here, because with all sixteen bits cleared each object-typed
            // local was assigned a value already checked non-null. In numbers, mask0 ends as -1
            // with its low 16 bits cleared, which is 0xffff0000 read as a signed Int.
            return Configuration(
                mode as ConfigurationMode,
                environment as Environment,
                migrationType as MigrationType,
                tripDetectionMode as TripDetectionMode,
                monitoredEvents as List<EventType>,
                monitoredCrashes as List<CrashType>,
                monitoredDistractions as List<DistractionType>,
                lowBatteryModeThreshold,
                alwaysOn,
                syncWifiOnly,
                useLocationCorrection,
                notificationIcon,
                notificationMessages as List<NotificationMessage>,
                motionsPersistenceEnabled,
                dataSyncMode as DataSyncMode,
                multiDriverConfiguration as MultiDriverConfiguration)
        }
        // Some properties missing: call the synthetic defaults constructor with the bitmask.
        val localConstructor: Constructor<Configuration> = this.constructorRef
            ?: Configuration::class.java.getDeclaredConstructor(
                ConfigurationMode::class.java,
                Environment::class.java,
                MigrationType::class.java,
                TripDetectionMode::class.java,
                List::class.java,
                List::class.java,
                List::class.java,
                Float::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                List::class.java,
                Boolean::class.javaPrimitiveType,
                DataSyncMode::class.java,
                MultiDriverConfiguration::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Passes the sixteen values, then mask0 in the extra Int slot, then null for the marker
        // parameter. For example, if only notificationIcon and dataSyncMode were absent, bits
        // 0x800 and 0x4000 stay set, mask0 is 0xffff4800, and Configuration supplies just those
        // two from its defaults. Any exception thrown inside Configuration's constructor reaches
        // the caller wrapped in InvocationTargetException.
        return localConstructor.newInstance(
            mode,
            environment,
            migrationType,
            tripDetectionMode,
            monitoredEvents,
            monitoredCrashes,
            monitoredDistractions,
            lowBatteryModeThreshold,
            alwaysOn,
            syncWifiOnly,
            useLocationCorrection,
            notificationIcon,
            notificationMessages,
            motionsPersistenceEnabled,
            dataSyncMode,
            multiDriverConfiguration,
            mask0,
            null)
    }

    /**
     * Writes every property unconditionally, in the same order as options, so output from this
     * method always contains all sixteen keys.
     */
    override fun toJson(writer: JsonWriter, value_: Configuration?) {
        // A null Configuration is rejected instead of being written as JSON null; since nothing
        // has been written yet, the writer is left unchanged when this throws.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("mode")
        nullableConfigurationModeAdapter.toJson(writer, value_.mode)
        writer.name("environment")
        nullableEnvironmentAdapter.toJson(writer, value_.environment)
        writer.name("migrationType")
        nullableMigrationTypeAdapter.toJson(writer, value_.migrationType)
        writer.name("tripDetectionMode")
        nullableTripDetectionModeAdapter.toJson(writer, value_.tripDetectionMode)
        writer.name("monitoredEvents")
        nullableListOfEventTypeAdapter.toJson(writer, value_.monitoredEvents)
        writer.name("monitoredCrashes")
        nullableListOfCrashTypeAdapter.toJson(writer, value_.monitoredCrashes)
        writer.name("monitoredDistractions")
        nullableListOfDistractionTypeAdapter.toJson(writer, value_.monitoredDistractions)
        writer.name("lowBatteryModeThreshold")
        floatAdapter.toJson(writer, value_.lowBatteryModeThreshold)
        writer.name("alwaysOn")
        booleanAdapter.toJson(writer, value_.alwaysOn)
        writer.name("syncWifiOnly")
        booleanAdapter.toJson(writer, value_.syncWifiOnly)
        writer.name("useLocationCorrection")
        booleanAdapter.toJson(writer, value_.useLocationCorrection)
        writer.name("notificationIcon")
        intAdapter.toJson(writer, value_.notificationIcon)
        writer.name("notificationMessages")
        nullableListOfNotificationMessageAdapter.toJson(writer, value_.notificationMessages)
        writer.name("motionsPersistenceEnabled")
        booleanAdapter.toJson(writer, value_.motionsPersistenceEnabled)
        writer.name("dataSyncMode")
        nullableDataSyncModeAdapter.toJson(writer, value_.dataSyncMode)
        writer.name("multiDriverConfiguration")
        nullableMultiDriverConfigurationAdapter.toJson(writer, value_.multiDriverConfiguration)
        writer.endObject()
    }
}
