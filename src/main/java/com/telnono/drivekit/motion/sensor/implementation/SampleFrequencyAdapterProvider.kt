/*
 * Builds the Moshi JSON adapter that the detector's preference uses to store and read its list of
 * sampling frequency records.
 */
package com.telnono.drivekit.motion.sensor.implementation

import com.telnono.drivekit.motion.sensor.model.SamplingFrequencyInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal object SampleFrequencyAdapterProvider : (Moshi) -> JsonAdapter<List<SamplingFrequencyInfo>> {
    override fun invoke(moshi: Moshi): JsonAdapter<List<SamplingFrequencyInfo>> {
        // Moshi needs the parameterized List type because the element type is erased at runtime.
        val arrayType = Types.newParameterizedType(List::class.java, SamplingFrequencyInfo::class.java)
        val jsonAdapter = moshi.adapter<List<SamplingFrequencyInfo>>(arrayType)
        return jsonAdapter
    }
}
