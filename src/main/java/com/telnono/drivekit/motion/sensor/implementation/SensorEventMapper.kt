package com.telnono.drivekit.motion.sensor.implementation

import android.hardware.SensorEvent
import com.telnono.drivekit.motion.sensor.model.SensorInfo

/**
 * Turns one sensor event into a sample.
 */
fun interface SensorEventMapper {
    /**
     * This is a fun interface, so a lambda can serve as the mapper.
     */
    fun toSample(event: SensorEvent): SensorInfo
}
