/*
 * Holds a latitude and longitude in degrees. It offers two spherical helpers: the distance to
 * another point, measured through Android's Location, and the point reached by moving a given
 * distance along a bearing.
 */
package com.telnono.drivekit.common

import android.location.Location
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

data class Coordinate(val latitude: Double, val longitude: Double) {

    fun distanceTo(from: Coordinate): Double {
        val startPoint = Location("").apply {
            latitude = from.latitude
            longitude = from.longitude
        }
        val endPoint = Location("").apply {
            latitude = this@Coordinate.latitude
            longitude = this@Coordinate.longitude
        }
        // Location.distanceTo yields metres as a Float, widened to Double here; swapping the two
        // points gives the same result.
        return endPoint.distanceTo(startPoint).toDouble()
    }

    // Great-circle destination point; the bearing is used as given (radians), the distance is in metres.
    fun destination(bearing: Double, distance: Float): Coordinate {
        // The distance is scaled by a fixed constant to get the angle used in the formulas below.
        val dist = (distance / 6372797.6).toDouble()
        val brng = bearing
        // Degrees are converted to radians for the trigonometry, and the result is converted back
        // to degrees on return.
        val lat1 = latitude * Math.PI / 180.0
        val lon1 = longitude * Math.PI / 180.0
        val lat2 = Math.asin(
            sin(lat1) * cos(dist) +
                cos(lat1) * sin(dist) * cos(brng)
        )
        val lon2: Double = lon1 + atan2(
            sin(brng) * sin(dist) * cos(lat1),
            cos(dist) - sin(lat1) * sin(lat2)
        )
        return Coordinate(lat2 * 180.0 / Math.PI, lon2 * 180.0 / Math.PI)
    }
}
