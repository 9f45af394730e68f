/*
 * Copies an Android fix into Location, turning each field the fix lacks into -1 and converting the
 * boot clock from nanoseconds to milliseconds.
 */
package com.telnono.drivekit.location.model

import android.os.Build
import java.util.concurrent.TimeUnit

/**
 * Maps platform locations to [Location]; accuracies, bearing and speed the fix does not have
 * become -1.
 */
object LocationMapper {

    fun toLocation(location: android.location.Location): Location {
        // The vertical, bearing and speed accuracy getters exist from API 26. Because &&
        // short-circuits, they are never called below that level and those fields stay -1.
        val newerFields = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        // For example, elapsedRealtimeNanos 5_000_000_000 becomes systemUptime 5000, while time is
        // copied as it stands.
        return Location(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            horizontalAccuracy = if (location.hasAccuracy()) location.accuracy else -1f,
            verticalAccuracy = if (newerFields && location.hasVerticalAccuracy()) location.verticalAccuracyMeters else -1f,
            bearing = if (location.hasBearing()) location.bearing else -1f,
            bearingAccuracy = if (newerFields && location.hasBearingAccuracy()) location.bearingAccuracyDegrees else -1f,
            speed = if (location.hasSpeed()) location.speed else -1f,
            speedAccuracy = if (newerFields && location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond else -1f,
            systemUptime = TimeUnit.NANOSECONDS.toMillis(location.elapsedRealtimeNanos),
            timestamp = location.time
        )
    }
}
