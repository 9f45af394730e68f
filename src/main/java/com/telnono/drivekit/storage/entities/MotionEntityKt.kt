/*
 * Converts field by field between stored MotionEntity rows and Motion samples.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.motion.sensor.model.Motion

fun MotionEntity.toMotionSample(): Motion {
    // Arguments are positional, so their order must match Motion's constructor; entryId and tripId
    // are dropped.
    return Motion(
        gx, gy, gz,
        accuracy,
        magX, magY, magZ,
        quatX, quatY, quatZ, quatW,
        rotX, rotY, rotZ,
        linearX, linearY, linearZ,
        systemUptime,
        processed,
        timestamp
    )
}

/**
 * entryId is left at null.
 */
fun Motion.toMotionEntity(tripId: Long): MotionEntity {
    // Named arguments here. The quat fields take rotationX to W and the rot fields take gyroX to
    // Z, so the names do not line up. tripId comes from the caller.
    return MotionEntity(
        tripId = tripId,
        gx = accelerationX,
        gy = accelerationY,
        gz = accelerationZ,
        accuracy = magneticAccuracy,
        magX = magneticX,
        magY = magneticY,
        magZ = magneticZ,
        quatX = rotationX,
        quatY = rotationY,
        quatZ = rotationZ,
        quatW = rotationW,
        rotX = gyroX,
        rotY = gyroY,
        rotZ = gyroZ,
        linearX = linearAccelerationX,
        linearY = linearAccelerationY,
        linearZ = linearAccelerationZ,
        systemUptime = systemUptime,
        processed = processed,
        timestamp = timestamp
    )
}
