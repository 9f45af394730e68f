/*
 * Turns stored trip, motion, crash, distraction, device and anomaly records into NgpEvent and
 * NgpMeasurement objects, and wraps them in NgpRootEvents under a device id through
 * NgpRootEventsBuilder. Location samples and trip-status history are read through two DAOs
 * injected on demand. A sequence number and an installation id are kept in the SharedPreferences
 * resolved from the DriveKitDependencies scope. Root-event methods call the event builders, and
 * the event builders call the measurement helpers, above all sampleMeasurement, to attach
 * positions, accelerations, speeds and times. Every DAO lookup sits in a try block, so a failed
 * lookup drops only that context or measurement and the event is still returned.
 */
package com.telnono.drivekit.network.implementation.ngp.model

import android.content.SharedPreferences
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.extensions.roundTo
import com.telnono.drivekit.network.implementation.ngp.model.request.NgpEvent
import com.telnono.drivekit.network.implementation.ngp.model.request.NgpMeasurement
import com.telnono.drivekit.network.implementation.ngp.model.request.NgpRootEvents
import com.telnono.drivekit.network.implementation.ngp.model.request.NgpRootEventsBuilder
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.network.model.NetworkCommandResult
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.TripStatusDao
import com.telnono.drivekit.storage.entities.ActivityType
import com.telnono.drivekit.storage.entities.ConnectivityEntity
import com.telnono.drivekit.storage.entities.CrashEntity
import com.telnono.drivekit.storage.entities.DeviceEntity
import com.telnono.drivekit.storage.entities.DeviceEntityType
import com.telnono.drivekit.storage.entities.DistractionEntity
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.EventEntity
import com.telnono.drivekit.storage.entities.LocationEntity
import com.telnono.drivekit.storage.entities.TripEntity
import com.telnono.drivekit.storage.entities.TripEntityStatus
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.fromMilliGToG
import com.telnono.octokit.extensions.fromMsToKmh
import org.koin.core.component.inject
import org.koin.core.scope.Scope
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Builds the NGP payload objects. It holds no state of its own apart from the two lazy DAO
 * handles; the sequence number and installation id live in SharedPreferences.
 */
internal class NgpEventMapper : ScopedKoinComponent {
    /**
     * Lazy handle, so the location DAO is only resolved the first time getMeasurementDao reads
     * value.
     */
    private val measurementDao: Lazy<LocationDao> = inject()
    /**
     * Trip-status DAO, used only by tripStatusEvent to find the first TRIP and last FINISHED
     * status records.
     */
    private val causeDao: Lazy<TripStatusDao> = inject()

    /**
     * Read anew on each access, and every scope.get call below goes through it, so preferences are
     * looked up from whatever scope DriveKitDependencies returns at that moment.
     */
    override val scope: Scope
        get() = DriveKitDependencies.scope()

    private fun getMeasurementDao(): LocationDao = measurementDao.value

    fun getCauseDao(): TripStatusDao = causeDao.value

    // MARK: - Sequence Number

    val sequenceNumber: Int
        get() {
            // Read from preferences on every access, with no cached copy; a missing key yields 0.
            val prefs = scope.get<SharedPreferences>(DriveKitDependencies.preferencesQualifier)
            return prefs.getInt(SEQ_NO_KEY, 0)
        }

    /**
     * commit writes synchronously on the calling thread; its Boolean result is not checked.
     */
    fun setSeqNo(value: Int) {
        val editor = scope.get<SharedPreferences>(DriveKitDependencies.preferencesQualifier).edit()
        editor.putInt(SEQ_NO_KEY, value)
        editor.commit()
    }

    /**
     * Read-then-write: a stored 4 becomes 5, and a missing key (read as 0) becomes 1.
     */
    fun incrementSeqNo() {
        setSeqNo(sequenceNumber + 1)
    }

    /**
     * Writing 0 gives the same value as a missing key, so after a reset the next increment stores
     * 1.
     */
    fun resetSeqNo() {
        setSeqNo(0)
    }

    // MARK: - Installation ID

    val installationId: String
        get() {
            // Created on the first read and saved, so every later read, including each
            // deviceContext build, returns the same UUID unless the preference is cleared.
            val prefs = scope.get<SharedPreferences>(DriveKitDependencies.preferencesQualifier)
            val existing = prefs.getString(INSTALLATION_ID_KEY, null)
            if (existing != null) return existing
            // Random UUID string, written with commit before it is returned so the next read finds
            // it.
            val newId = UUID.randomUUID().toString()
            val editor = prefs.edit()
            editor.putString(INSTALLATION_ID_KEY, newId)
            editor.commit()
            return newId
        }

    // MARK: - Device Context

    val deviceContext: Map<String, String>
        get() = mapOf(
            "appInfo" to "${DeviceCapabilities.getAppName()} - ${DeviceCapabilities.getVersionName()}",
            "deviceModel" to DeviceCapabilities.getModel(),
            "deviceOSName" to "Android",
            "deviceOSVersion" to DeviceCapabilities.getOsVersion(),
            "installationId" to installationId,
            "sdkVersion" to DeviceCapabilities.getSdkVersionName(),
        )

    // MARK: - Root Events Wrapping

    fun tripRootEvents(event: NgpEvent, deviceId: String): NgpRootEvents {
        // Places the single event in the trips slot of the root payload.
        return NgpRootEventsBuilder()
            .setDeviceId(deviceId)
            .setTrips(listOf(event))
            .build()
    }

    /**
     * Builds the status event with tripStatusEvent and wraps it with tripRootEvents.
     */
    fun tripStatusRootEvents(trip: TripEntity, status: NgpEventType, deviceId: String): NgpRootEvents {
        return tripRootEvents(tripStatusEvent(trip, status), deviceId)
    }

    // MARK: - Activation Root Events

    fun activationRootEvents(devices: List<DeviceEntity>? = null, deviceId: String): NgpRootEvents {
        // A null or empty devices list still yields one activation, built with no device and
        // timestamped now(); otherwise there is one activation per device, in list order.
        val builder = NgpRootEventsBuilder().setDeviceId(deviceId)
        if (devices.isNullOrEmpty()) {
            builder.setActivations(listOf(activationEvent()))
        } else {
            builder.setActivations(devices.map { activationEvent(it) })
        }
        return builder.build()
    }

    /**
     * Uses device.firstSeen as the timestamp when a device is given, otherwise now(). The status
     * is always COMPLETE, and no trip or event code is set.
     */
    fun activationEvent(device: DeviceEntity? = null): NgpEvent {
        val eventTs = device?.firstSeen ?: now()
        val event = NgpEvent(
            timestamp = eventTs,
            status = NgpEventType.COMPLETE,
        )
        event.addContext(deviceContext)
        if (device != null) {
            event.addContext("BLE", device.id)
        }
        return event
    }

    // MARK: - Trip Status Events

    fun tripStatusEvent(trip: TripEntity, status: NgpEventType): NgpEvent {
        // entityId is nullable; when it is null both cause lookups below are skipped.
        val tripId = trip.entityId
        // tripType holds trip.timezoneId and is sent as the TZ context only when it is non-null.
        val tripType = trip.timezoneId
        val eventCode = trip.type.toEventType()

        val event = NgpEvent(
            timestamp = trip.startTime,
            tripEventCode = NgpTripType.TRIP,
            eventCode = eventCode,
            status = status,
            remoteId = trip.remoteId,
        )

        event.addContext(deviceContext)
        // Sends the currently stored sequence number; this method never changes it, because
        // incrementing is left to incrementSeqNo.
        event.addContext("SEQ", sequenceNumber.toString())
        if (tripType != null) {
            event.addContext("TZ", tripType)
        }

        // START_CAUSE is added for COMPLETE or START. first() throws on an empty list, and that
        // throw is caught, so a trip with no TRIP status record simply gets no START_CAUSE.
        if ((status == NgpEventType.COMPLETE || status == NgpEventType.START) && tripId != null) {
            try {
                val firstCause = getCauseDao().findByStatus(tripId, TripEntityStatus.TRIP).first()
                val cause = firstCause.event.toEventCode()
                event.addContext("START_CAUSE", cause.name)
            } catch (_: Throwable) {
            }
        }

        // END_CAUSE uses the last FINISHED record and is added for COMPLETE or END. An empty list
        // makes last() throw, and the catch then leaves END_CAUSE out.
        if ((status == NgpEventType.COMPLETE || status == NgpEventType.END) && tripId != null) {
            try {
                val lastCause = getCauseDao().findByStatus(tripId, TripEntityStatus.FINISHED).last()
                val cause = lastCause.event.toEventCode()
                event.addContext("END_CAUSE", cause.name)
            } catch (_: Throwable) {
            }
        }

        val deviceId = trip.deviceId
        val deviceFw = trip.deviceFw
        val deviceBattery = trip.deviceBatteryLevel
        // Firmware and battery context are sent only when there is a BLE device id; a trip with
        // firmware data but no id sends neither.
        if (deviceId != null) {
            event.addContext("BLE", deviceId)
            if (deviceFw != null) {
                event.addContext("BLE_FW", deviceFw.getVersionForServer())
            }
            if (deviceBattery != null) {
                event.addContext("BLE_BATTERY", deviceBattery.toString())
            }
        }

        return event
    }

    // MARK: - Motion Events

    fun motionEvent(event: EventEntity, trip: TripEntity): NgpEvent {
        val tripId = trip.entityId
        // The trip event code comes from the activity type through TripTypeMapper, and the event
        // code from the same type through toEventType.
        val tripEventCode = TripTypeMapper.toNgpTripType(event.type)
        val eventCode = event.type.toEventType()
        // Only ONLINE trips get the nearest location sample and the start/end speed measurements.
        val isOnline = trip.type == ConnectivityEntity.ONLINE

        val ngpEvent = NgpEvent(
            timestamp = event.timestamp,
            tripEventCode = tripEventCode,
            eventCode = eventCode,
            status = NgpEventType.COMPLETE,
        )

        val deviceId = event.deviceId
        // SRC records where the event came from: "BLE" together with the device id when one
        // exists, otherwise "SMAAS".
        if (deviceId != null) {
            ngpEvent.addContext("BLE", deviceId)
            ngpEvent.addContext("SRC", "BLE")
        } else {
            ngpEvent.addContext("SRC", "SMAAS")
        }

        // Adds the location sample closest to the event time as a POS measurement with no event
        // code; a null result or a DAO error adds nothing.
        if (isOnline && tripId != null) {
            try {
                val sample = getMeasurementDao().findClosest(event.timestamp, tripId)
                if (sample != null) {
                    ngpEvent.addMeasurement(sampleMeasurement(sample))
                }
            } catch (_: Throwable) {
            }
        }

        // Only ACCELERATION, BRAKING, CORNERING and SWERVE get acceleration measurements. Any
        // other type carries at most the location sample.
        val isAccEvent =
            event.type == ActivityType.ACCELERATION || event.type == ActivityType.BRAKING || event.type == ActivityType.CORNERING || event.type == ActivityType.SWERVE
        if (isAccEvent) {
            ngpEvent.addMeasurement(maxAccelerationMeasurement(event))
            ngpEvent.addMeasurement(accAverageMeasurement(event))

            if (isOnline) {
                ngpEvent.addMeasurement(speedStartMeasurement(event))
                ngpEvent.addMeasurement(speedEndMeasurement(event))
            }
        }

        return ngpEvent
    }

    // MARK: - Measurements

    fun maxAccelerationMeasurement(event: EventEntity): NgpMeasurement {
        // Per-axis peaks are converted to g and rounded to 3 decimals with HALF_UP, so 0.98765 g
        // becomes 0.988.
        val m = NgpMeasurement(
            timestamp = event.timestamp,
            tripEventCode = NgpTripType.ACC,
            eventCode = NgpSchema.MAX,
        )
        m.addWellKnownValues(
            listOf(
                event.maxValueX.fromMilliGToG().roundTo(3, RoundingMode.HALF_UP),
                event.maxValueY.fromMilliGToG().roundTo(3, RoundingMode.HALF_UP),
                event.maxValueZ.fromMilliGToG().roundTo(3, RoundingMode.HALF_UP),
            ),
        )
        return m
    }

    fun accAverageMeasurement(event: EventEntity): NgpMeasurement {
        // The first three values are the per-axis means in g, rounded like the maxima. The fourth
        // is the raw duration, and no event code is set.
        val m = NgpMeasurement(
            timestamp = event.timestamp,
            tripEventCode = NgpTripType.AAC,
            eventCode = null,
        )
        m.addWellKnownValues(
            listOf<Double?>(
                event.meanValueX.fromMilliGToG().roundTo(3, RoundingMode.HALF_UP),
                event.meanValueY.fromMilliGToG().roundTo(3, RoundingMode.HALF_UP),
                event.meanValueZ.fromMilliGToG().roundTo(3, RoundingMode.HALF_UP),
                event.duration.toDouble(),
            ),
        )
        return m
    }

    /**
     * Speed is converted to km/h and truncated by toInt, so 27.9 km/h is sent as 27.0; a NaN speed
     * becomes 0 through toInt.
     */
    fun speedStartMeasurement(event: EventEntity): NgpMeasurement {
        val m = NgpMeasurement(
            timestamp = event.timestamp,
            tripEventCode = NgpTripType.SPD,
            eventCode = NgpSchema.START,
        )
        m.addWellKnownValue(event.startSpeed.fromMsToKmh().toInt().toDouble())
        return m
    }

    /**
     * Same conversion as the start speed, applied to endSpeed and tagged END.
     */
    fun speedEndMeasurement(event: EventEntity): NgpMeasurement {
        val m = NgpMeasurement(
            timestamp = event.timestamp,
            tripEventCode = NgpTripType.SPD,
            eventCode = NgpSchema.END,
        )
        m.addWellKnownValue(event.endSpeed.fromMsToKmh().toInt().toDouble())
        return m
    }

    // MARK: - Crash Events

    fun crashEvent(event: CrashEntity, trip: TripEntity): NgpEvent {
        val tripId = trip.entityId
        val eventCode = event.type.toEventType()
        // Online status gates the smartphone location window only; the crash sample measurements
        // are added in every case.
        val isOnline = trip.type == ConnectivityEntity.ONLINE

        val ngpEvent = NgpEvent(
            timestamp = event.timestamp,
            tripEventCode = NgpTripType.CRASH,
            eventCode = eventCode,
            status = NgpEventType.COMPLETE,
        )

        // Sets the same BLE/SMAAS source tagging as motionEvent.
        val deviceId = event.deviceId
        if (deviceId != null) {
            ngpEvent.addContext("BLE", deviceId)
            ngpEvent.addContext("SRC", "BLE")
        } else {
            ngpEvent.addContext("SRC", "SMAAS")
        }

        // Save original smartphone samples even when BLE
        if (isOnline && tripId != null) {
            try {
                // The nearest location's id anchors the window; findAround is passed
                // SAMPLES_BEFORE_CRASH (34) and SAMPLES_AFTER_CRASH (32) as its before and after
                // counts.
                val nearestEntry = getMeasurementDao().findClosest(event.timestamp, tripId)?.id
                if (nearestEntry != null) {
                    val samples = getMeasurementDao().findAround(nearestEntry, SAMPLES_BEFORE_CRASH, SAMPLES_AFTER_CRASH)
                    for (sample in samples) {
                        // Offset in whole seconds, truncated toward zero: −2999 ms gives −2
                        // (CRASH), −3000 ms gives −3 (CRASH_HISTORICAL), 3999 ms gives 3 (CRASH),
                        // and 4000 ms gives 4 (CRASH_HISTORICAL).
                        val crashTime = TimeUnit.MILLISECONDS.toSeconds(sample.timestamp - event.timestamp).toInt()
                        val sampleEventCode =
                            if (crashTime in CRASH_WINDOW_START_SECONDS..CRASH_WINDOW_END_SECONDS) {
                                NgpSchema.CRASH
                            } else {
                                NgpSchema.CRASH_HISTORICAL
                            }
                        ngpEvent.addMeasurement(sampleMeasurement(sample, sampleEventCode))
                    }
                }
            } catch (_: Throwable) {
                // ignore
            }
        }

        // Crash sample measurements always come after any location measurements in the event.
        ngpEvent.addMeasurements(buildCrashMeasurements(event))
        return ngpEvent
    }

    /**
     * Builds one ACC/CRASH measurement per crash sample, spaced 10 ms apart,
     * with sample 399 placed at the crash timestamp.
     */
    fun buildCrashMeasurements(event: CrashEntity): List<NgpMeasurement> {
        // The extracted samples set both the count of measurements and their order; the index
        // drives the timestamp and SEQ below.
        val samples = com.telnono.drivekit.eventdetector.model.CrashSampleExtractor.extractSamples(event)
        val measurements = mutableListOf<NgpMeasurement>()
        for ((index, sample) in samples.withIndex()) {
            // The offset is (index − 399) × 10 ms: index 0 lands 3990 ms before the crash, index
            // 399 at the crash, and index 400 10 ms after it.
            val timestamp = event.timestamp + ((index - 399) * 0.01 * 1000).toLong()
            val x = sample.x.fromMilliGToG().roundTo(3, RoundingMode.HALF_UP)
            val y = sample.y.fromMilliGToG().roundTo(3, RoundingMode.HALF_UP)
            val z = sample.z.fromMilliGToG().roundTo(3, RoundingMode.HALF_UP)

            val m = NgpMeasurement(
                timestamp = timestamp,
                tripEventCode = NgpTripType.ACC,
                eventCode = NgpSchema.CRASH,
            )
            m.addWellKnownValues(listOf(x, y, z))
            // This SEQ is the sample's position in the extracted list, not the stored sequence
            // number.
            m.addContext("SEQ", index.toString())
            measurements.add(m)
        }
        return measurements
    }

    // MARK: - Distraction

    fun distanceEvent(event: DistractionEntity): NgpEvent {
        // A null duration means the record is not time-based, and only a START is sent. A duration
        // picks between a full START and END pair and an END alone, depending on the record's
        // state.
        val duration = event.duration
        val eventCode = event.type.toEventType()

        val ngpEvent = NgpEvent(
            timestamp = event.timestamp,
            tripEventCode = NgpTripType.DIST_EVENT,
            eventCode = eventCode,
        )

        if (duration != null) {
            // Example: timestamp 1000 and duration 5000 give a TIME START at 1000, a TIME END at
            // 6000, and the positions closest to those two times.
            if (event.state == EntityState.UNSENT) {
                // Unsent: send START + END together
                ngpEvent.status = NgpEventType.COMPLETE
                ngpEvent.addMeasurement(timeMeasurement(event.timestamp, NgpSchema.START))
                ngpEvent.addMeasurement(timeMeasurement(event.timestamp + duration, NgpSchema.END))
                // The START and END position lookups share one try block, so if the START lookup
                // throws, the END position is lost as well.
                try {
                    // Pair START with original location
                    val startSample = getMeasurementDao().findClosest(event.timestamp, event.tripId)
                    if (startSample != null) {
                        ngpEvent.addMeasurement(sampleMeasurement(startSample, NgpSchema.START))
                    }
                    // Pair END with original location
                    val endSample = getMeasurementDao().findClosest(event.timestamp + duration, event.tripId)
                    if (endSample != null) {
                        ngpEvent.addMeasurement(sampleMeasurement(endSample, NgpSchema.END))
                    }
                } catch (_: Throwable) {
                }
            } else {
                // Any state other than UNSENT gets only the END side: with timestamp 1000 and
                // duration 5000, a TIME END at 6000 and the position closest to 6000.
                ngpEvent.status = NgpEventType.END
                ngpEvent.addMeasurement(timeMeasurement(event.timestamp + duration, NgpSchema.END))
                // Pair END with original location
                try {
                    val endSample =
                        getMeasurementDao().findClosest(event.timestamp + duration, event.tripId)
                    if (endSample != null) {
                        ngpEvent.addMeasurement(sampleMeasurement(endSample, NgpSchema.END))
                    }
                } catch (_: Throwable) {
                }
            }
        } else {
            // Not time-based: save initial location (START eventCode)
            ngpEvent.status = NgpEventType.START
            // A TIME START at the event timestamp, followed by the closest position when one is
            // found.
            ngpEvent.addMeasurement(timeMeasurement(event.timestamp, NgpSchema.START))
            try {
                val initialSample = getMeasurementDao().findClosest(event.timestamp, event.tripId)
                if (initialSample != null) {
                    ngpEvent.addMeasurement(sampleMeasurement(initialSample, NgpSchema.START))
                }
            } catch (_: Throwable) {
            }
        }

        return ngpEvent
    }

    /**
     * The measured value is the timestamp itself as a Double, so a timestamp of 6000 is sent as
     * 6000.0.
     */
    fun timeMeasurement(timestamp: Long, subType: NgpSchema): NgpMeasurement {
        val m = NgpMeasurement(
            timestamp = timestamp,
            tripEventCode = NgpTripType.TIME,
            eventCode = subType,
        )
        m.addWellKnownValue(timestamp.toDouble())
        return m
    }

    // MARK: - Device Info

    fun deviceInfoEvent(device: DeviceEntity? = null): NgpEvent {
        // With no device, the event carries only the device context and no BLE id.
        val deviceId = device?.id

        val event = NgpEvent(
            timestamp = now(),
            tripEventCode = NgpTripType.DEVICE_STATE,
            eventCode = NgpSchema.DEVICE_INFO,
            status = NgpEventType.COMPLETE,
        )
        event.addContext(deviceContext)
        if (deviceId != null) {
            event.addContext("BLE", deviceId)
        }
        return event
    }

    fun sensorInfoEvent(device: DeviceEntity, fwVersion: Version): NgpEvent {
        val ngpEvent = NgpEvent(
            timestamp = now(),
            tripEventCode = NgpTripType.DEVICE_STATE,
            eventCode = NgpSchema.SENSOR_INFO,
            status = NgpEventType.COMPLETE,
        )

        // Only TAG_B810 and TAG_GO_SUN get sensorId, sensorType and fwVersion. Any other type
        // yields a SENSOR_INFO event with no context.
        when (device.type) {
            DeviceEntityType.TAG_B810, DeviceEntityType.TAG_GO_SUN -> {
                ngpEvent.addContext("sensorId", device.id)
                ngpEvent.addContext("sensorType", "TAG")
                ngpEvent.addContext("fwVersion", fwVersion.getVersionForServer())
            }

            else -> {}
        }

        return ngpEvent
    }

    fun activationRootEventsWithVersion(
        device: DeviceEntity?,
        version: Version?,
        deviceId: String,
    ): NgpRootEvents {
        // The sensor event is nested inside the device-info event through addEvent, and only when
        // both device and version are given. The result goes in the events slot, not the
        // activations slot.
        val event = deviceInfoEvent(device)
        if (device != null && version != null) {
            event.addEvent(sensorInfoEvent(device, version))
        }
        return NgpRootEventsBuilder()
            .setDeviceId(deviceId)
            .setEvents(listOf(event))
            .build()
    }

    /**
     * The well-known values have fixed positions: latitude, longitude, altitude, bearing, an empty
     * slot, speed, and a second empty slot. The nulls keep later values in their places.
     */
    fun sampleMeasurement(entity: LocationEntity, eventCode: NgpSchema? = null): NgpMeasurement {
        val m = NgpMeasurement(
            timestamp = entity.timestamp,
            tripEventCode = NgpTripType.POS,
            eventCode = eventCode,
        )
        // Infinite or NaN speeds become 0.0; any other speed goes to km/h truncated, so 13.9 m/s
        // is about 50.04 km/h and is sent as 50.0.
        val speed: Double = if (entity.speed.isInfinite() || entity.speed.isNaN()) {
            0.0
        } else {
            entity.speed.fromMsToKmh().toInt().toDouble()
        }
        // Coordinates are rounded to 6 decimals, so 48.8566137 becomes 48.856614. Altitude is
        // truncated. A negative bearing becomes null instead of a number.
        m.addWellKnownValues(
            listOf<Double?>(
                entity.latitude.roundTo(6, RoundingMode.HALF_UP),
                entity.longitude.roundTo(6, RoundingMode.HALF_UP),
                entity.altitude.toInt().toDouble(),
                entity.bearing.toInt().toDouble().takeIf { entity.bearing >= 0f },
                null,
                speed,
                null,
            ),
        )
        // Accuracies are truncated to Int. SPDAC is added only when the speed accuracy is
        // non-negative, and is converted to km/h first.
        m.addValue("HACCY", entity.horizontalAccuracy.toInt())
        m.addValue("VACCY", entity.verticalAccuracy.toInt())
        if (entity.speedAccuracy >= 0f) {
            m.addValue("SPDAC", entity.speedAccuracy.fromMsToKmh().toInt())
        }
        return m
    }

    fun approximateStartMeasurement(
        trip: TripEntity,
        latitude: Double,
        longitude: Double,
    ): NgpMeasurement {
        // Placed 1000 ms before the trip start, so a trip starting at 60000 gets a point at 59000.
        val m = NgpMeasurement(
            timestamp = trip.startTime - 1000,
            tripEventCode = NgpTripType.POS,
            eventCode = NgpSchema.APPROX_START,
        )
        // Rounded coordinates, empty altitude, bearing and fifth slots, speed 0.0, and 1.0 in the
        // seventh slot. HACCY is fixed at 100.0.
        m.addWellKnownValues(
            listOf<Double?>(
                latitude.roundTo(6, RoundingMode.HALF_UP),
                longitude.roundTo(6, RoundingMode.HALF_UP),
                null,
                null,
                null,
                0.0,
                1.0,
            ),
        )
        m.addValue("HACCY", 100.0)
        return m
    }

    fun configurationUpdateRootEvents(
        operationId: String,
        result: NetworkCommandResult,
        deviceId: String,
        context: Map<String, String>,
    ): NgpRootEvents {
        // Builds one configuration event and puts it in the events slot under the given device id.
        val event =
            configurationUpdateEvent(
                operationId = operationId,
                result = result,
                context = context,
            )
        return NgpRootEventsBuilder()
            .setDeviceId(deviceId)
            .setEvents(listOf(event))
            .build()
    }

    fun configurationUpdateEvent(
        operationId: String,
        result: NetworkCommandResult,
        context: Map<String, String>,
    ): NgpEvent {
        // The event status comes from result.toCommandResult(), and the timestamp is the moment of
        // building.
        val event =
            NgpEvent(
                timestamp = now(),
                tripEventCode = NgpTripType.DEVICE_STATE,
                eventCode = NgpSchema.UPDATE_CONFIGURATION,
                status = result.toCommandResult(),
            )
        event.addContext(deviceContext)
        event.addContext("operationId", operationId)
        // Caller context is added after the device context and operationId.
        event.addContext(context)
        return event
    }

    /**
     * Every alarm is timestamped now() with status ACTIVE. Device-related variants carry the BLE
     * id, NtpOutOfSync carries the two dates, and RootPermission adds nothing before the shared
     * device context. The when is used as an expression, so each NetworkAnomaly subtype needs a
     * branch for this to compile.
     */
    fun anomalyEvent(anomaly: NetworkAnomaly): NgpEvent {
        // Alarm
        val event =
            when (anomaly) {
                is NetworkAnomaly.Accelerometer ->
                    NgpEvent(
                        timestamp = now(),
                        tripEventCode = NgpTripType.ALARM,
                        eventCode = NgpSchema.ACCELEROMETER_FAIL,
                        status = NgpEventType.ACTIVE,
                    ).apply { addContext("BLE", anomaly.device.id) }

                is NetworkAnomaly.Battery ->
                    NgpEvent(
                        timestamp = now(),
                        tripEventCode = NgpTripType.ALARM,
                        eventCode = NgpSchema.LOW_DEVICE_BATTERY,
                        status = NgpEventType.ACTIVE,
                    ).apply {
                        // The battery level is sent as its string form.
                        addContext("BLE", anomaly.device.id)
                        addContext("BLE_BATTERY", "${anomaly.level}")
                    }

                is NetworkAnomaly.Calibration ->
                    NgpEvent(
                        timestamp = now(),
                        tripEventCode = NgpTripType.ALARM,
                        eventCode = NgpSchema.DEVICE_CALIBRATION,
                        status = NgpEventType.ACTIVE,
                    ).apply { addContext("BLE", anomaly.device.id) }

                is NetworkAnomaly.DateOutOfSync ->
                    NgpEvent(
                        timestamp = now(),
                        tripEventCode = NgpTripType.ALARM,
                        eventCode = NgpSchema.DATE_OUT_OF_SYNC,
                        status = NgpEventType.ACTIVE,
                    ).apply { addContext("BLE", anomaly.device.id) }

                is NetworkAnomaly.Memory ->
                    NgpEvent(
                        timestamp = now(),
                        tripEventCode = NgpTripType.ALARM,
                        eventCode = NgpSchema.MEMORY_FAIL,
                        status = NgpEventType.ACTIVE,
                    ).apply { addContext("BLE", anomaly.device.id) }

                is NetworkAnomaly.NtpOutOfSync ->
                    NgpEvent(
                        timestamp = now(),
                        tripEventCode = NgpTripType.ALARM,
                        eventCode = NgpSchema.NTP_OUT_OF_SYNC,
                        status = NgpEventType.ACTIVE,
                    ).apply {
                        // The local and NTP dates are sent as given, with no BLE id.
                        addContext("LOCAL_DATE", anomaly.localDate)
                        addContext("NTP_DATE", anomaly.ntpDate)
                    }

                is NetworkAnomaly.RootPermission ->
                    NgpEvent(
                        timestamp = now(),
                        tripEventCode = NgpTripType.ALARM,
                        eventCode = NgpSchema.ROOT_PERMISSION,
                        status = NgpEventType.ACTIVE,
                    )
            }

        // Context
        event.addContext(deviceContext)

        // Result
        return event
    }

    /**
     * Puts the single alarm in the alarms slot under the given device id.
     */
    fun anomalyRootEvents(anomaly: NetworkAnomaly, deviceId: String): NgpRootEvents {
        val event = anomalyEvent(anomaly)
        return NgpRootEventsBuilder()
            .setDeviceId(deviceId)
            .setAlarms(listOf(event))
            .build()
    }

    /**
     * Holds the crash window settings and the preference keys.
     */
    companion object {

        /**
         * These are passed to findAround as the sample counts before and after the nearest
         * location entry.
         */
        const val SAMPLES_BEFORE_CRASH = 34
        const val SAMPLES_AFTER_CRASH = 32
        /**
         * Inclusive bounds in whole seconds relative to the crash: offsets from −2 to 3 are tagged
         * CRASH, and everything else is tagged CRASH_HISTORICAL.
         */
        const val CRASH_WINDOW_START_SECONDS = -2
        const val CRASH_WINDOW_END_SECONDS = 3

        /**
         * Renaming either key leaves the old stored value unread: the sequence number would start
         * again at 0, and a new installation id would be generated.
         */
        const val SEQ_NO_KEY = "ngp.seqNo"
        const val INSTALLATION_ID_KEY = "ngp.installationId"
    }
}
