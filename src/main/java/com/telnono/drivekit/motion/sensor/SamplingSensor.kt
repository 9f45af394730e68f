/*
 * Sensor sampled at a settable frequency, with start/stop control, reporting to FrequencyListeners
 * and exposing per-frequency info.
 */
package com.telnono.drivekit.motion.sensor

import com.telnono.drivekit.motion.sensor.model.SamplingFrequencyInfo
import com.telnono.octokit.observers.ListenedBy

interface SamplingSensor : ListenedBy<FrequencyListener> {
    var state: DetectorState
    fun setFrequency(frequency: Int)
    fun start()
    fun stop()
    /**
     * Replaceable as a whole list, since it is a var.
     */
    var samplingFrequenciesHz: List<SamplingFrequencyInfo>

    companion object {
        const val FREQUENCIES_KEY = "motion.sampling.frequencies"

        /** Sampling frequency values. */
        val FREQUENCIES = listOf(1, 4, 10, 2, 11)
    }
}
