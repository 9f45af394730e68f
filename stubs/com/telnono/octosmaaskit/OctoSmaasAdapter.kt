package com.telnono.octosmaaskit

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Stand-in for the maker's native crash and driving-event detection library, which can't be had
 * here. It finds crashes and events by thresholds on the magnitude of the linear acceleration
 * samples it is given, and speeds from the locations; the key argument is taken as given and not
 * read.
 *
 * Input rows: accelerations (x, y, z in g, uptime, timestamp), locations (timestamp, latitude,
 * longitude, speed m/s, bearing, altitude, uptime, trip id), rotation vectors (x, y, z, w, uptime,
 * timestamp). Output: the recovery quaternion (4 values), then the event count and per event
 * (type, mean x, y, z, max x, y, z in milli-g, duration ms, start speed, end speed, timestamp),
 * then the crash count and per crash (type, timestamp, sample count, then x, y, z in milli-g per
 * sample).
 * Event types: 0 acceleration, 1 braking, 2 cornering; crash types: 0 normal, 1 mini.
 */
class OctoSmaasAdapter {

    companion object {
        const val libVersion: String = "stand-in 1.0"

        private const val EVENT_THRESHOLD = 0.3
        private const val MINI_CRASH_THRESHOLD = 2.5
        private const val CRASH_THRESHOLD = 4.0
        private const val MIN_EVENT_DURATION_MS = 1000L
        private const val CRASH_SPAN_MS = 1000L
        private const val SPEED_CHANGE = 1.0
    }

    private class Sample(val x: Double, val y: Double, val z: Double, val timestamp: Long) {
        val magnitude = sqrt(x * x + y * y + z * z)
    }

    @Suppress("UNUSED_PARAMETER")
    fun getData(
        accelerations: DoubleArray,
        accelerationsGravity: DoubleArray,
        angularVelocities: DoubleArray,
        rotationVectors: DoubleArray,
        locations: DoubleArray,
        magneticFields: DoubleArray,
        params: DoubleArray,
        quaternionForRecovery: DoubleArray,
        key: String
    ): DoubleArray {
        val samples = (0 until accelerations.size / 5).map { i ->
            Sample(accelerations[i * 5], accelerations[i * 5 + 1], accelerations[i * 5 + 2], accelerations[i * 5 + 4].toLong())
        }
        val out = mutableListOf<Double>()
        out += if (rotationVectors.size >= 6) rotationVectors.copyOfRange(rotationVectors.size - 6, rotationVectors.size - 2).toList()
        else quaternionForRecovery.toList().take(4)

        val runs = mutableListOf<List<Sample>>()
        var run = mutableListOf<Sample>()
        samples.forEach { sample ->
            if (sample.magnitude >= EVENT_THRESHOLD) run.add(sample)
            else if (run.isNotEmpty()) { runs.add(run); run = mutableListOf() }
        }
        if (run.isNotEmpty()) runs.add(run)

        val events = mutableListOf<Double>()
        val crashes = mutableListOf<Double>()
        var eventCount = 0
        var crashCount = 0
        runs.forEach { r ->
            val peak = r.maxBy { it.magnitude }
            if (peak.magnitude >= MINI_CRASH_THRESHOLD) {
                crashCount++
                val around = samples.filter { abs(it.timestamp - peak.timestamp) <= CRASH_SPAN_MS }
                crashes += listOf(if (peak.magnitude >= CRASH_THRESHOLD) 0.0 else 1.0, peak.timestamp.toDouble(), around.size.toDouble())
                around.forEach { crashes += listOf(it.x * 1000, it.y * 1000, it.z * 1000) }
                return@forEach
            }
            val duration = r.last().timestamp - r.first().timestamp
            if (duration < MIN_EVENT_DURATION_MS) return@forEach
            val startSpeed = speedAt(locations, r.first().timestamp)
            val endSpeed = speedAt(locations, r.last().timestamp)
            val type = when {
                endSpeed - startSpeed >= SPEED_CHANGE -> 0.0
                startSpeed - endSpeed >= SPEED_CHANGE -> 1.0
                else -> 2.0
            }
            eventCount++
            events += listOf(
                type, r.map { it.x }.average() * 1000, r.map { it.y }.average() * 1000, r.map { it.z }.average() * 1000,
                peak.x * 1000, peak.y * 1000, peak.z * 1000, duration.toDouble(), startSpeed, endSpeed, r.first().timestamp.toDouble()
            )
        }
        out += eventCount.toDouble()
        out += events
        out += crashCount.toDouble()
        out += crashes
        return out.toDoubleArray()
    }

    // Speed of the location nearest in time, 0 without locations.
    private fun speedAt(locations: DoubleArray, timestamp: Long): Double =
        (0 until locations.size / 8).minByOrNull { abs(locations[it * 8] - timestamp) }?.let { locations[it * 8 + 3] } ?: 0.0
}
