/*
 * Converts trips between the Trip model and TripEntity. The flat origin columns are rebuilt as an
 * optional Coordinate, the time zone id as an optional TimeZone, and each enum through its own
 * mapper. Neither direction carries version, endLatitude, endLongitude or statusCode, so an entity
 * built by toEntity always has them null.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.common.Coordinate
import com.telnono.drivekit.trip.model.Trip
import java.util.TimeZone

/**
 * Mapper functions between [Trip] and [TripEntity]
 */
internal fun TripEntity.toTrip() =
    Trip(
        entityId,
        remoteId,
        deviceId,
        deviceFw,
        deviceBatteryLevel,
        if (originLatitude != null && originLongitude != null) Coordinate(originLatitude!!, originLongitude!!) else null,
        systemUptime,
        startTime,
        endTime,
        timezoneId?.let { TimeZone.getTimeZone(it) },
        type = type.toConnectivityState(),
        mode = mode.toTripMode(),
        status = status.toTripStateDetail(),
        synchronizationState = state.toSendState()
    )

/**
 * The origin Coordinate is split back into two columns, and the zone is stored by id. systemUptime
 * is passed explicitly, so the constructor default is not used. For example, an origin with
 * latitude 41.3 and longitude null reads as a null origin, and toEntity then writes both columns
 * as null.
 */
internal fun Trip.toEntity() =
    TripEntity(
        entityId = id,
        remoteId = remoteId,
        deviceId = deviceId,
        deviceFw = deviceFw,
        deviceBatteryLevel = deviceBatteryLevel,
        originLatitude = origin?.latitude,
        originLongitude = origin?.longitude,
        systemUptime = systemUptime,
        startTime = startTime,
        endTime = endTime,
        timezoneId = timezone?.id,
        type = type.toEntity(),
        mode = mode.toEntity(),
        status = status.toTripStateEntity(),
        state = synchronizationState.toEntitySendState()
    )
