package com.telnono.drivekit.motion.sensor

import com.telnono.drivekit.motion.sensor.model.SamplingFrequencyInfo

/**
 * Receives the sampling frequencies measured over each window, one entry per sensor type.
 */
interface FrequencyListener {
    /**
     * The body is empty by default, so implementers need not override it.
     */
    fun onSamplingProfiles(samplingProfiles: List<SamplingFrequencyInfo>) {}
}
