package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.motion.sensor.model.Motion

/**
 * Arguments are positional, so their order must match the Motion constructor; swapping two axes
 * would still compile.
 */
fun MotionEntity.toMotionSample(): Motion {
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
 * The linear fields take the uncalibrated values, not a separate linear reading. entryId is left
 * at null.
 */
fun Motion.toMotionEntity(tripId: Long): MotionEntity {
    return MotionEntity(
        tripId = tripId,
        gx = gyroX,
        gy = gyroY,
        gz = gyroZ,
        accuracy = accuracy,
        magX = magneticX,
        magY = magneticY,
        magZ = magneticZ,
        quatX = quaternionX,
        quatY = quaternionY,
        quatZ = quaternionZ,
        quatW = quaternionW,
        rotX = rotationX,
        rotY = rotationY,
        rotZ = rotationZ,
        linearX = uncalibratedX,
        linearY = uncalibratedY,
        linearZ = uncalibratedZ,
        systemUptime = systemUptime,
        processed = processed,
        timestamp = timestamp
    )
}
