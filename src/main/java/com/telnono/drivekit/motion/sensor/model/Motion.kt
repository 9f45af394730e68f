package com.telnono.drivekit.motion.sensor.model

import com.telnono.octokit.common.TimeIdentifiable

/**
 * One motion sample: acceleration (accelerometer, gravity included, in g), magnetic field with its
 * accuracy, rotation vector (x, y, z and scalar w), gyroscope rates and linear acceleration
 * (gravity removed, in g). systemUptime is milliseconds since boot, timestamp epoch milliseconds.
 *
 * All fields are var and feed the generated equals/hashCode, so flipping processed or any reading
 * changes equality and breaks hash-keyed lookups.
 */
data class Motion(
    var accelerationX: Double,
    var accelerationY: Double,
    var accelerationZ: Double,
    var magneticAccuracy: Int,
    var magneticX: Double,
    var magneticY: Double,
    var magneticZ: Double,
    var rotationX: Double,
    var rotationY: Double,
    var rotationZ: Double,
    var rotationW: Double,
    var gyroX: Double,
    var gyroY: Double,
    var gyroZ: Double,
    var linearAccelerationX: Double,
    var linearAccelerationY: Double,
    var linearAccelerationZ: Double,
    var systemUptime: Long,
    var processed: Boolean = false,
    override var timestamp: Long,
    var timestampChanged: Boolean = false,
): TimeIdentifiable
