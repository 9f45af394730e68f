package com.telnono.drivekit.eventdetector.model

import kotlin.math.sqrt

/**
 * A crash with its raw accelerometer buffer; id stays null until the crash is stored.
 */
data class CrashEvent(
    val id: Long? = null,
    val type: CrashType,
    override val buffer: ByteArray,
    val timestamp: Long
) : BufferedEvent {

    /**
     * Peak acceleration magnitude of the buffer, in milli-g; 0 for an empty buffer.
     */
    val impact: Double
        get() = CrashSampleExtractor.extractSamples(this)
            .maxOfOrNull { sqrt(it.x * it.x + it.y * it.y + it.z * it.z) } ?: 0.0

    // The buffer is left out to keep logs short.
    override fun toString(): String = "CrashEvent(id=$id, type=$type, timestamp=$timestamp)"
}
