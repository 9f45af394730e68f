/*
 * Derives trip statistics from battery samples and locations: charging and unplugged time, battery
 * used, a consumption level, whether a trip was mostly charging or unplugged, distance travelled
 * and a stop count. The battery sums run over the sample pairs from pairs(), and a pair is counted
 * by the state of its first sample. consumptionRate and the isMostly checks build on those sums,
 * so a change to a sum also changes them. Distances add up the pairwise distances.
 */
package com.telnono.drivekit.extensions

import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.common.Coordinate
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.storage.entities.LocationEntity
import com.telnono.drivekit.trip.model.BatteryInfo
import com.telnono.drivekit.trip.model.ConsumptionLevel
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.extensions.pairs
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Both ratios must be strictly exceeded: exactly 0.7 does not count as mostly charging or mostly
 * unplugged.
 */
internal const val CHARGING_RATIO_THRESHOLD = 0.7

internal const val UNPLUGGED_RATIO_THRESHOLD = 0.7

/**
 * Limits are in battery fraction used per unplugged minute, as consumptionRate computes it.
 */
internal const val LOW_CONSUMPTION_LIMIT = 0.001

internal const val MEDIUM_CONSUMPTION_LIMIT = 0.003

/**
 * Counts a pair only if it starts CHARGING and ends CHARGING or UNPLUGGED, adding the pair's time
 * gap.
 */
internal fun List<BatteryInfo>.chargingTimeMillis(): Long {
    return pairs().sumOf {
        if (it.first.state == BatteryChargeState.CHARGING && it.second.state.oneOf(BatteryChargeState.UNPLUGGED, BatteryChargeState.CHARGING)) {
            it.second.timestamp - it.first.timestamp
        }
        else
            0L
    }
}

/**
 * Adds the level drop of pairs that start UNPLUGGED as a fraction of 1, where a rise subtracts,
 * then rounds to two decimals. Example: levels 80 then 75 give 0.05.
 */
internal fun List<BatteryInfo>.batteryUsedPercent(): Double {
    return pairs().sumOf {
        if (it.first.state == BatteryChargeState.UNPLUGGED && it.second.state.oneOf(BatteryChargeState.UNPLUGGED, BatteryChargeState.CHARGING)) {
            ((it.first.level / 100.0) - (it.second.level / 100.0))
        }
        else
            0.0
    }.let {
        (it * 100.0).roundToInt() / 100.0
    }
}

/**
 * Uses the same pair rule as batteryUsedPercent but adds time instead of level drop.
 */
internal fun List<BatteryInfo>.unpluggedTimeMillis(): Long {
    return pairs().sumOf {
        if (it.first.state == BatteryChargeState.UNPLUGGED && it.second.state.oneOf(BatteryChargeState.UNPLUGGED, BatteryChargeState.CHARGING)) {
            it.second.timestamp - it.first.timestamp
        }
        else
            0L
    }
}

/**
 * Gives null when no net battery was used. Example: 0.05 used over 25 unplugged minutes is 0.002
 * per minute, which is MEDIUM.
 */
internal fun List<BatteryInfo>.consumptionRate(): ConsumptionLevel? {
    val batteryLevelUsedPercentage = batteryUsedPercent()
    if (batteryLevelUsedPercentage <= 0.0) {
        return null
    }
    val unpluggedTime = unpluggedTimeMillis()

    // toMinutes truncates, so under one unplugged minute divides by zero and gives Infinity, which
    // falls to HIGH.
    val consumptionMinForMin = batteryLevelUsedPercentage / TimeUnit.MILLISECONDS.toMinutes( unpluggedTime )
    return when {
        consumptionMinForMin <= LOW_CONSUMPTION_LIMIT -> ConsumptionLevel.LOW
        consumptionMinForMin > LOW_CONSUMPTION_LIMIT && consumptionMinForMin <= MEDIUM_CONSUMPTION_LIMIT -> ConsumptionLevel.MEDIUM
        else -> ConsumptionLevel.HIGH
    }
}

/**
 * True when charging time exceeds 70% of the span from the first to the last sample.
 */
internal fun List<BatteryInfo>.isMostlyCharging(): Boolean {
    val startSample = firstOrNull() ?: return false
    val endSample = lastOrNull() ?: return false

    val totalDuration = (endSample.timestamp - startSample.timestamp)
    val chargingDuration = chargingTimeMillis()

    // A zero span with no charging time gives 0/0 = NaN, which compares false.
    val chargingRatio = chargingDuration.toDouble() / totalDuration

    return chargingRatio > CHARGING_RATIO_THRESHOLD
}

/**
 * Mirrors isMostlyCharging using unplugged time.
 */
internal fun List<BatteryInfo>.isMostlyUnplugged(): Boolean {
    val startSample = firstOrNull() ?: return false
    val endSample = lastOrNull() ?: return false

    val totalDuration = (endSample.timestamp - startSample.timestamp)
    val unpluggedDuration = unpluggedTimeMillis()

    val unpluggedRatio = unpluggedDuration.toDouble() / totalDuration

    return unpluggedRatio > UNPLUGGED_RATIO_THRESHOLD
}

/**
 * Speeds below 1 count as slow and speeds above 3 count as fast. Five in a row are needed to
 * switch state.
 */
private const val MIN_SPEED_THRESHOLD_KMH = 1.0
private const val SPEED_THRESHOLD_KMH = 3.0
private const val STOP_DETECTION_COUNT = 5

/**
 * Adds Coordinate.distanceTo over each pair, and an empty list gives 0.
 */
internal fun List<LocationEntity>.entityDistanceMeters(): Double {
    return if (isNotEmpty()) {
        pairs().sumOf {
            Coordinate(it.first.latitude, it.first.longitude).distanceTo(Coordinate(it.second.latitude, it.second.longitude))
        }
    }
    else
        0.0
}

internal fun List<LocationEntity>.entityDistanceKm() = entityDistanceMeters() / 1000.0

// A stop is counted once enough consecutive slow samples follow a phase of
// enough consecutive fast samples; speeds in between leave the counters as they are.
internal fun List<Location>.stopCount(): Int {
    var stopCount = 0
    // Starts as stopped, so there must be 5 fast samples before the first stop can count.
    var isStopped = true
    var stopCountInternal = 0
    var startCountInternal = 0

    this.forEach {
        var speedKmh = it.speed.toDouble()
        if (speedKmh < MIN_SPEED_THRESHOLD_KMH) {
            stopCountInternal += 1
            startCountInternal = 0
            // Example: 5 fast samples then 5 slow ones count one stop. Slow samples before any
            // fast phase count none.
            if ((stopCountInternal >= STOP_DETECTION_COUNT) && !isStopped) {
                stopCount += 1
                isStopped = true
            }
        }
        else if (speedKmh > SPEED_THRESHOLD_KMH) {
            stopCountInternal = 0
            startCountInternal += 1
            if ((startCountInternal >= STOP_DETECTION_COUNT) && isStopped) {
                isStopped = false
            }
        }
    }
    return stopCount
}

/**
 * Same pairwise sum as entityDistanceMeters, but uses Location.distanceTo with the result widened
 * to Double.
 */
internal fun List<Location>.locationDistanceMeters(): Double {
    return if (isNotEmpty()) {
        pairs().sumOf {
            it.first.distanceTo(it.second).toDouble()
        }
    }
    else
        0.0
}

internal fun List<Location>.locationDistanceKm() = locationDistanceMeters() / 1000
