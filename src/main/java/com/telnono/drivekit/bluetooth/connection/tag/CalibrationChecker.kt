package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.eventdetector.model.AccelerationSample
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Tells whether a tag sample (milli-g) was taken at rest: its magnitude is within
 * [TOLERANCE_MILLI_G] of 1 g, whichever way the tag is mounted.
 */
object CalibrationChecker {
    private const val GRAVITY_MILLI_G = 1000.0
    private const val TOLERANCE_MILLI_G = 50.0

    fun isStable(sample: AccelerationSample): Boolean {
        // Orientation drops out of the magnitude, e.g. (0, 0, 1000) and (600, 0, 800) both give
        // 1000 and pass.
        val magnitude = sqrt(sample.x * sample.x + sample.y * sample.y + sample.z * sample.z)
        // Inclusive bounds: 950 and 1050 milli-g still count as at rest.
        return abs(magnitude - GRAVITY_MILLI_G) <= TOLERANCE_MILLI_G
    }
}
