package com.telnono.drivekit.eventdetector.implementation

import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventType
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the detection library's result: the recovery quaternion (4 values), the event count and
 * 11 values per event (type, mean x/y/z, max x/y/z, duration, start and end speed, timestamp), then
 * the crash count and per crash its type, timestamp, sample count and x/y/z milli-g per sample.
 */
internal class SmaasResultConverter {

    private val eventTypes = listOf(EventType.ACCELERATION, EventType.BRAKING, EventType.CORNERING)
    private val crashTypes = listOf(CrashType.NORMAL, CrashType.MINI)

    /**
     * An array shorter than 4 gives a shorter list; take never throws.
     */
    fun recoveryData(data: DoubleArray): List<Double> = data.take(RECOVERY_SIZE)

    fun events(data: DoubleArray): List<DetectedEvent> {
        // A missing count means no events; that happens with 4 or fewer values. The double is
        // truncated to an int.
        val count = data.getOrNull(RECOVERY_SIZE)?.toInt() ?: return emptyList()
        return (0 until count).map { i ->
            val at = RECOVERY_SIZE + 1 + i * EVENT_SIZE
            // Event i starts after the 4 recovery values and the count, e.g. i = 2 starts at 4 + 1
            // + 2 * 11 = 27. A type code outside 0-2 throws.
            DetectedEvent(
                type = eventTypes[data[at].toInt()],
                meanValue = AccelerationSample(data[at + 1], data[at + 2], data[at + 3]),
                maxValue = AccelerationSample(data[at + 4], data[at + 5], data[at + 6]),
                duration = data[at + 7].toLong(),
                startSpeed = data[at + 8],
                endSpeed = data[at + 9],
                timestamp = data[at + 10].toLong()
            )
        }
    }

    fun crashes(data: DoubleArray): List<CrashEvent> {
        val eventCount = data.getOrNull(RECOVERY_SIZE)?.toInt() ?: return emptyList()
        // Skip the events block to reach the crash count, e.g. with 2 events the count is at 4 + 1
        // + 22 = 27.
        var at = RECOVERY_SIZE + 1 + eventCount * EVENT_SIZE
        // at++ reads the count and then moves at to the first crash.
        val count = data.getOrNull(at++)?.toInt() ?: return emptyList()
        return (0 until count).map {
            val type = crashTypes[data[at].toInt()]
            val timestamp = data[at + 1].toLong()
            val samples = data[at + 2].toInt()
            // Each sample is 3 doubles after a 3-value header, so 5 samples span at + 3 until at +
            // 18.
            val values = data.copyOfRange(at + 3, at + 3 + samples * 3)
            // map runs in order, so each crash starts where the previous one ended.
            at += 3 + samples * 3
            CrashEvent(type = type, buffer = buffer(values), timestamp = timestamp)
        }
    }

    // Same layout as a tag crash buffer: 14-byte chunks of a 2-byte id and two x/y/z samples.
    private fun buffer(values: DoubleArray): ByteArray {
        // Only whole pairs of samples fit a chunk, so 5 samples (15 values) give 2 chunks of 28
        // bytes and the last sample is dropped.
        val chunks = values.size / 6
        val out = ByteBuffer.allocate(chunks * 14).order(ByteOrder.LITTLE_ENDIAN)
        for (chunk in 0 until chunks) {
            out.putShort(chunk.toShort())
            // toInt truncates fractions. Values outside the signed 16-bit range are clamped
            // instead of wrapping.
            for (v in 0 until 6) out.putShort(values[chunk * 6 + v].toInt().coerceIn(-32768, 32767).toShort())
        }
        return out.array()
    }

    private companion object {
        const val RECOVERY_SIZE = 4
        const val EVENT_SIZE = 11
    }
}
