package com.telnono.drivekit.extensions

import android.hardware.Sensor

/**
 * A readable name for an Android sensor type, e.g. "accelerometer" for Sensor.TYPE_ACCELEROMETER;
 * other types read "sensor" and their number.
 */
internal fun sensorNameOf(sensorType: Int): String = when (sensorType) {
    // Only these six types get a name; any other reads "sensor" plus its number, e.g. type 99
    // gives "sensor99".
    Sensor.TYPE_ACCELEROMETER -> "accelerometer"
    Sensor.TYPE_GYROSCOPE -> "gyroscope"
    Sensor.TYPE_MAGNETIC_FIELD -> "magnetometer"
    Sensor.TYPE_LINEAR_ACCELERATION -> "linearAcceleration"
    Sensor.TYPE_ROTATION_VECTOR -> "rotationVector"
    Sensor.TYPE_GRAVITY -> "gravity"
    else -> "sensor$sensorType"
}

/**
 * True for sensor types whose events count occurrences (steps, significant motion) rather than
 * sample a signal at a rate.
 */
internal val Int.isCountable: Boolean
    get() = this == Sensor.TYPE_STEP_COUNTER || this == Sensor.TYPE_STEP_DETECTOR ||
            this == Sensor.TYPE_SIGNIFICANT_MOTION
