package com.telnono.drivekit.eventdetector.model

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the accelerometer samples of a tag crash buffer.
 *
 * The buffer is the downloaded chunks joined in order; each 14-byte chunk is a 2-byte chunk id
 * followed by two samples of three little-endian signed 16-bit axes (x, y, z) in milli-g. Samples
 * are 10 ms apart. A trailing partial chunk is ignored.
 */
object CrashSampleExtractor {
    private const val CHUNK_SIZE = 14
    private const val ID_SIZE = 2
    private const val SAMPLES_PER_CHUNK = 2

    fun extractSamples(event: BufferedEvent): List<AccelerationSample> {
        val data = ByteBuffer.wrap(event.buffer).order(ByteOrder.LITTLE_ENDIAN)
        val samples = mutableListOf<AccelerationSample>()
        // Integer division drops a trailing partial chunk, e.g. 30 bytes give 2 chunks and 4
        // samples.
        for (chunk in 0 until event.buffer.size / CHUNK_SIZE) {
            // Jumping per chunk skips the 2-byte id, which is never read.
            data.position(chunk * CHUNK_SIZE + ID_SIZE)
            repeat(SAMPLES_PER_CHUNK) {
                val x = data.short.toDouble()
                val y = data.short.toDouble()
                val z = data.short.toDouble()
                samples.add(AccelerationSample(x, y, z))
            }
        }
        return samples
    }
}
