package com.telnono.drivekit.geofencing.model

import com.telnono.drivekit.common.Coordinate

/**
 * A circular region of [radius] metres; [id] is the id of the config it was built from, and
 * [exitTime] is set when the device leaves it.
 */
data class GeofenceRegion(
    val coordinate: Coordinate,
    val radius: Float,
    val id: String,
    val creationTime: Long? = null
) {
    /**
     * Not a constructor property, so equals, hashCode and copy ignore it.
     */
    var exitTime: Long? = null

    /**
     * The coordinate and id come from the config; the radius is given separately.
     */
    constructor(config: GeofenceRegionConfig, radius: Float, creationTime: Long? = null) :
        this(config.coordinate, radius, config.id, creationTime)

    /**
     * True when [coordinate] lies inside this region (border included).
     */
    fun matches(coordinate: Coordinate): Boolean =
        this.coordinate.distanceTo(coordinate) <= radius
}
