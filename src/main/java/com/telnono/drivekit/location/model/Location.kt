package com.telnono.drivekit.location.model

import com.squareup.moshi.JsonClass
import com.telnono.drivekit.common.Coordinate
import kotlin.math.abs

/**
 * A GPS fix. Accuracies are in metres, bearing in degrees, speed in m/s; a negative value means
 * the value is unknown. systemUptime is milliseconds since boot, timestamp epoch milliseconds.
 * Serialized by LocationJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class Location(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val horizontalAccuracy: Float = -1f,
    val verticalAccuracy: Float = -1f,
    val bearing: Float = -1f,
    val bearingAccuracy: Float = -1f,
    val speed: Float = -1f,
    val speedAccuracy: Float = -1f,
    val systemUptime: Long,
    val timestamp: Long
) {
    /**
     * Computed on each read and declared outside the constructor, so it takes no part in equals,
     * hashCode, copy or the JSON form. speedWithMaxDistanceTo counts negative accuracies as 0: 100
     * m apart with accuracies 5 and 10, 2 s apart, gives 115 / 2 = 57.5 m/s.
     */
    val coordinate: Coordinate
        get() = Coordinate(latitude, longitude)

    /** Metres to [other]. */
    fun distanceTo(other: Location): Double = coordinate.distanceTo(other.coordinate)

    /**
     * Average speed in m/s needed to travel from this fix to [other]; infinite or NaN when both
     * have the same timestamp.
     */
    fun speedTo(other: Location): Double =
        distanceTo(other) / (abs(other.timestamp - timestamp) / 1000.0)

    /**
     * Like [speedTo], over the longest distance the two fixes' horizontal accuracies allow.
     */
    fun speedWithMaxDistanceTo(other: Location): Double =
        (distanceTo(other) + maxOf(horizontalAccuracy, 0f) + maxOf(other.horizontalAccuracy, 0f)) /
            (abs(other.timestamp - timestamp) / 1000.0)
}
