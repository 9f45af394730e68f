/*
 * Turns stored trip, location, crash, driving-event and distraction records into the request
 * models sent to the Droveu backend, and builds beacon descriptors from device ids or stored
 * device rows. Most mappers are pure conversions. The crash and event mappers also read locations
 * through the lazily injected LocationDao, and they fall back to null data when a lookup finds
 * nothing or throws. Beacon descriptors all carry the same fixed UUID string. Major and minor come
 * either from BeaconIdCodec, decoding a device id string, or directly from a DeviceEntity.
 */
package com.telnono.drivekit.network.implementation.droveu.model

import android.util.Base64
import com.telnono.drivekit.bluetooth.connection.tag.BeaconIdCodec
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuBle
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuBleActivation
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuBleAnomaly
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuBleAnomalyType
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuCrash
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuCrashTripPoint
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuCrashType
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuDistraction
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuDistractionClosure
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuDistractionType
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuEventType
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuOfflineEvent
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuOfflineEvents
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuOnlineBle
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuOnlineEvent
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuProfileActivation
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuTripPoint
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuTripPoints
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuTripStart
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuTripStop
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuTripType
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.entities.ActivityType
import com.telnono.drivekit.storage.entities.CrashEntity
import com.telnono.drivekit.storage.entities.CrashEntityType
import com.telnono.drivekit.storage.entities.DeviceEntity
import com.telnono.drivekit.storage.entities.DistractionEntity
import com.telnono.drivekit.storage.entities.DistractionType2
import com.telnono.drivekit.storage.entities.EventEntity
import com.telnono.drivekit.storage.entities.LocationEntity
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.fromMilliGToMs2
import org.koin.core.component.inject
import org.koin.core.scope.Scope
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Holds no mutable state of its own, so one instance can serve any number of mappings; the only
 * dependency is the DAO resolved from the DriveKit Koin scope.
 */
@Suppress("TooManyFunctions")
internal class DroveuModelMapper : ScopedKoinComponent {
    /**
     * A getter rather than a stored value, so each access asks DriveKitDependencies for the
     * current scope.
     */
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()
    /**
     * Koin's inject is lazy, so the DAO is only resolved the first time a crash or event mapping
     * falls back to a stored-location lookup.
     */
    private val storageDao
    by inject<LocationDao>()

    /**
     * Major and minor are decoded from the id string by BeaconIdCodec; the DeviceEntity overload
     * further down uses the stored values instead.
     */
    fun toBle(deviceId: String) =
        with(BeaconIdCodec.Companion) {
            DroveuBle(
                "B810736B-11FC-85C3-1762-80DF658F0B31",
                getMajor(deviceId),
                getMinor(deviceId)
            )
        }

    /**
     * Same derivation as toBle, producing the activation request type.
     */
    fun toBleActivation(deviceId: String) =
        with(BeaconIdCodec.Companion) {
            DroveuBleActivation(
                "B810736B-11FC-85C3-1762-80DF658F0B31",
                getMajor(deviceId),
                getMinor(deviceId)
            )
        }

    /**
     * Same derivation as toBle, producing the online-event beacon type used by toOnlineEvent.
     */
    fun toOnlineBle(deviceId: String) =
        with(BeaconIdCodec.Companion) {
            DroveuOnlineBle(
                "B810736B-11FC-85C3-1762-80DF658F0B31",
                getMajor(deviceId),
                getMinor(deviceId)
            )
        }

    /**
     * Copies position, motion, accuracy and timestamp one to one, with no unit conversion or
     * filtering.
     */
    fun toTripPoint(entity: LocationEntity) =
        DroveuTripPoint(
            latitude = entity.latitude,
            longitude = entity.longitude,
            altitude = entity.altitude,
            speed = entity.speed,
            bearing = entity.bearing,
            horizontalAccuracy = entity.horizontalAccuracy,
            verticalAccuracy = entity.verticalAccuracy,
            timestamp = entity.timestamp,
        )

    /**
     * Same copy as toTripPoint plus the isAccident flag, which the caller decides (toCrash sets it
     * by comparing location ids).
     */
    fun toCrashTripPoint(
        entity: LocationEntity,
        isAccident: Boolean,
    ) = DroveuCrashTripPoint(
        latitude = entity.latitude,
        longitude = entity.longitude,
        altitude = entity.altitude,
        speed = entity.speed,
        bearing = entity.bearing,
        horizontalAccuracy = entity.horizontalAccuracy,
        verticalAccuracy = entity.verticalAccuracy,
        isAccident = isAccident,
        timestamp = entity.timestamp,
    )

    fun toProfileActivation() = DroveuProfileActivation()

    /**
     * With no device id the start request carries a null device rather than an empty beacon.
     */
    fun toTripStart(deviceId: String? = null): DroveuTripStart {
        val device = deviceId?.let { toBle(it) }
        // Every trip started through this mapper is reported as automatic; no caller input changes
        // it.
        val tripType = DroveuTripType.AUTOMATIC
        return DroveuTripStart(
            tripType,
            "Android",
            deviceModel = DeviceCapabilities.getModel(),
            deviceRelease = DeviceCapabilities.getOsVersion(),
            device = device,
        )
    }

    /**
     * The stop request is fixed: FINISHED state and false, whatever the trip's data.
     */
    fun toTripStop() = DroveuTripStop(DroveuTripState.FINISHED, false)

    /**
     * Order and count are kept: one point per entity, in list order.
     */
    fun toTripPoints(entities: List<LocationEntity>) = DroveuTripPoints(entities.map { toTripPoint(it) })

    /**
     * Uses the row's stored major and minor directly, so no codec decoding happens here.
     */
    fun toBle(entity: DeviceEntity) = DroveuBle("B810736B-11FC-85C3-1762-80DF658F0B31", entity.major, entity.minor)

    fun toBleActivation(entity: DeviceEntity) =
        DroveuBleActivation("B810736B-11FC-85C3-1762-80DF658F0B31", entity.major, entity.minor)

    fun toOnlineBle(entity: DeviceEntity) =
        DroveuOnlineBle("B810736B-11FC-85C3-1762-80DF658F0B31", entity.major, entity.minor)

    fun toOfflineEvents(entities: List<EventEntity>): DroveuOfflineEvents {
        // Entities whose type toOfflineEvent does not map are dropped, so the result can be
        // shorter than the input, or empty.
        val events = entities.mapNotNull { toOfflineEvent(it) }
        return DroveuOfflineEvents(events)
    }

    /**
     * Only the four device-related anomaly kinds map to a request; every other NetworkAnomaly
     * gives null.
     */
    fun toBleAnomaly(anomaly: NetworkAnomaly): DroveuBleAnomaly? {
        val type: DroveuBleAnomalyType
        val device: DeviceInfo

        when (anomaly) {
            is NetworkAnomaly.Accelerometer -> {
                type = DroveuBleAnomalyType.ACCELEROMETER_FAIL
                device = anomaly.device
            }

            is NetworkAnomaly.Battery -> {
                type = DroveuBleAnomalyType.LOW_DEVICE_BATTERY
                device = anomaly.device
            }

            is NetworkAnomaly.Calibration -> {
                type = DroveuBleAnomalyType.DEVICE_CALIBRATION
                device = anomaly.device
            }

            is NetworkAnomaly.Memory -> {
                type = DroveuBleAnomalyType.MEMORY_FAIL
                device = anomaly.device
            }

            else -> return null
        }

        // The timestamp is the moment of mapping, not when the anomaly happened, and the list
        // always holds exactly one type.
        return DroveuBleAnomaly(
            timestamp = now(),
            anomalyTypes = mutableListOf(type),
            device = toBle(device.id)
        )
    }

    /**
     * Builds the crash report from three sources: the crash type, trip points from either the
     * caller's list or the DAO, and the raw accelerometer buffer with a trailer.
     */
    @Suppress("MagicNumber", "NestedBlockDepth")
    fun toCrash(
        entity: CrashEntity,
        crashLocations: List<LocationEntity> = emptyList(),
    ): DroveuCrash {
        // An exhaustive when over the enum without else, so adding a CrashEntityType value fails
        // compilation until it is mapped here.
        val crashType =
            when (entity.type) {
                CrashEntityType.NORMAL -> DroveuCrashType.CRASH
                CrashEntityType.MINI -> DroveuCrashType.MINI_CRASH
            }

        val beaconId = entity.deviceId
        // A null deviceId yields a null device; a present one is decoded through toBle(String).
        val device = beaconId?.let { toBle(it) }

        // get trip points
        val tripPoints =
            entity.tripId?.let {
                // a complete set of locations around the crash is used as given
                if (crashLocations.size == 67) {
                    // With exactly 67 locations, index 34 (after the 34 before it) is the crash
                    // point. Only locations sharing its id get isAccident = true, and all 67 are
                    // sent as given.
                    val crashLocation = crashLocations[34]
                    // Matching is by id, so a second location with the crash point's id would also
                    // be flagged as the accident.
                    crashLocations.map { toCrashTripPoint(it, it.id == crashLocation.id) }
                } else {
                    // Any exception from either DAO call is swallowed and the crash is sent with
                    // null trip points instead of failing.
                    try {
                        // Looks up the trip's location nearest the crash timestamp; no match gives
                        // null trip points.
                        val crashLocation =
                            storageDao.findClosest(entity.timestamp, it)
                        // The nearest location's id anchors findAround, and the same id picks
                        // which returned point is flagged as the accident.
                        crashLocation?.id?.let { crashId ->
                            val locations =
                                storageDao.findAround(
                                    crashId,
                                    TRIP_LOCATION_COUNT,
                                    LOCATION_PAGE_SIZE,
                                ).map { toCrashTripPoint(it, it.id == crashLocation.id) }
                            locations
                        }
                    } catch (e: Exception) {
                        // A null tripId also leaves tripPoints null, even when the caller passed a
                        // full location list, because both branches sit inside tripId?.let.
                        null
                    }
                }
            }

        // append a trailer: marker 601, crash time in seconds and eight zero bytes
        val timestampSeconds = TimeUnit.MILLISECONDS.toSeconds(entity.timestamp).toUInt()
        // 14 bytes is exactly 2 for the short, 4 for the int and 8 for the zero padding;
        // ByteBuffer writes big-endian by default.
        val trailer = ByteBuffer.allocate(14)
        trailer.putShort(601.toShort())
        // UInt to Int keeps the same 32 bits, so the encoded bytes are unchanged; e.g. a timestamp
        // of 90_500 ms truncates to 90 seconds.
        trailer.putInt(timestampSeconds.toInt())
        trailer.put(ByteArray(8))
        // Android's Base64.DEFAULT wraps output lines with newlines, so the resulting string
        // contains line breaks for longer buffers.
        val encodedBuffer = Base64.encode(entity.buffer + trailer.array(), Base64.DEFAULT)
        val accelerometerBuffer = String(encodedBuffer, Charsets.UTF_8)

        return DroveuCrash(
            crashType,
            accelerometerBuffer = accelerometerBuffer,
            timestamp = entity.timestamp,
            tripPoints = tripPoints,
            device = device,
        )
    }

    /**
     * Returns null for any activity type other than acceleration, braking or cornering, and
     * toOfflineEvents drops those nulls.
     */
    @Suppress("MagicNumber", "NestedBlockDepth")
    fun toOfflineEvent(
        entity: EventEntity,
        crashLocation: LocationEntity? = null,
    ): DroveuOfflineEvent? {
        val type =
            when (entity.type) {
                ActivityType.ACCELERATION -> DroveuEventType.ACCELERATION
                ActivityType.BRAKING -> DroveuEventType.BRAKING
                ActivityType.CORNERING -> DroveuEventType.CORNERING
                else -> return null
            }

        // Position priority: an explicit location first, then the trip's location nearest the
        // event time, otherwise both coordinates null.
        val (latitude, longitude) =
            if (crashLocation != null) {
                Pair(crashLocation.latitude, crashLocation.longitude)
            } else if (entity.tripId != null) {
                try {
                    // A missing match and a DAO exception both end as a null pair, so a lookup
                    // failure never stops the event from being sent.
                    storageDao.findClosest(entity.timestamp, entity.tripId!!)?.let { Pair(it.latitude, it.longitude) } ?: Pair(
                        null,
                        null,
                    )
                } catch (e: Exception) {
                    Pair(null, null)
                }
            } else {
                Pair(null, null)
            }

        // Cornering reads the Y-axis values and the other two types the X axis; both pass through
        // fromMilliGToMs2, and the Pair order (max, mean) must match the destructuring.
        val (maxValue, meanValue) =
            when (type) {
                DroveuEventType.CORNERING -> Pair(entity.maxValueY.fromMilliGToMs2(), entity.meanValueY.fromMilliGToMs2())
                else -> Pair(entity.maxValueX.fromMilliGToMs2(), entity.meanValueX.fromMilliGToMs2())
            }

        val deviceId = entity.deviceId
        // Beacon derived from the device id string via toBle(String); null when the event has no
        // device.
        val device = deviceId?.let { toBle(it) }
        return DroveuOfflineEvent(
            type,
            meanValue = meanValue,
            maxValue = maxValue,
            timestamp = entity.timestamp,
            duration = entity.duration,
            startSpeed = entity.startSpeed,
            endSpeed = entity.endSpeed,
            latitude = latitude,
            longitude = longitude,
            device = device,
            "",
        )
    }

    /**
     * Same type filter, location fallback and axis choice as toOfflineEvent; only the beacon type
     * and the result type differ.
     */
    @Suppress("NestedBlockDepth")
    fun toOnlineEvent(
        entity: EventEntity,
        crashLocation: LocationEntity? = null,
    ): DroveuOnlineEvent? {
        val type =
            when (entity.type) {
                ActivityType.ACCELERATION -> DroveuEventType.ACCELERATION
                ActivityType.BRAKING -> DroveuEventType.BRAKING
                ActivityType.CORNERING -> DroveuEventType.CORNERING
                else -> return null
            }

        val (latitude, longitude) =
            if (crashLocation != null) {
                Pair(crashLocation.latitude, crashLocation.longitude)
            } else if (entity.tripId != null) {
                try {
                    storageDao.findClosest(entity.timestamp, entity.tripId!!)?.let { Pair(it.latitude, it.longitude) } ?: Pair(
                        null,
                        null,
                    )
                } catch (e: Exception) {
                    Pair(null, null)
                }
            } else {
                Pair(null, null)
            }

        val (maxValue, meanValue) =
            when (type) {
                DroveuEventType.CORNERING -> Pair(entity.maxValueY.fromMilliGToMs2(), entity.meanValueY.fromMilliGToMs2())
                else -> Pair(entity.maxValueX.fromMilliGToMs2(), entity.meanValueX.fromMilliGToMs2())
            }

        val deviceId = entity.deviceId
        // Uses toOnlineBle, not toBle, so the device fits the DroveuOnlineEvent model.
        val device = deviceId?.let { toOnlineBle(it) }
        return DroveuOnlineEvent(
            type,
            meanValue = meanValue,
            maxValue = maxValue,
            timestamp = entity.timestamp,
            duration = entity.duration,
            startSpeed = entity.startSpeed,
            endSpeed = entity.endSpeed,
            latitude = latitude,
            longitude = longitude,
            device = device,
            "",
        )
    }

    /**
     * Exhaustive when over DistractionType2 without else, so a new distraction type fails
     * compilation until it is mapped.
     */
    fun toDistraction(entity: DistractionEntity): DroveuDistraction {
        val type =
            when (entity.type) {
                DistractionType2.AWAKE -> DroveuDistractionType.AWAKE
                DistractionType2.CALL_HANDHELD -> DroveuDistractionType.CALL_HANDHELD
                DistractionType2.CALL_HANDSFREE -> DroveuDistractionType.CALL_HANDSFREE
                DistractionType2.HANDLING -> DroveuDistractionType.HANDLING
                DistractionType2.UNLOCK -> DroveuDistractionType.UNLOCK
            }
        val timestamp = entity.timestamp
        // End is start plus duration, e.g. timestamp 1000 and duration 250 give 1250; a null
        // duration leaves the distraction open with a null end.
        val endTimestamp = entity.duration?.let { timestamp + it }
        return DroveuDistraction(type, timestamp, endTimestamp)
    }

    /**
     * Returns null while the distraction has no duration, so only finished distractions produce a
     * closure request.
     */
    fun toDistractionClosure(entity: DistractionEntity) =
        entity.duration?.let {
            DroveuDistractionClosure(entity.timestamp + it)
        }

    /**
     * Both values are passed to storageDao.findAround in toCrash when no 67-location list is
     * supplied.
     */
    companion object {
        const val TRIP_LOCATION_COUNT = 34
        const val LOCATION_PAGE_SIZE = 32
    }
}
