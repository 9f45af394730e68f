/*
 * Collects per-trip boolean samples for phone calls, screen off and standing, and holds one
 * handling Distraction that callers move, end or replace. Every read and write goes through one
 * ReentrantLock, so samples can be added from one thread while another thread runs the dominance
 * checks or reads the event. Each dominance check counts the true samples, divides that count by
 * the list size and compares the share with its own threshold: 0.5 for calls, 0.7 for screen off
 * and 0.9 for standing.
 */
package com.telnono.drivekit.distractions.detectors.handling

import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal data class HandlingRecorder(
    val tripId: Long,
    var timestamp: Long,
) {
    /**
     * Built once from the constructor timestamp. Changing the timestamp property later does not
     * touch this event; only appendEvent, setEventEnd or setEvent replace it.
     */
    private var current: Distraction = Distraction(type = DistractionType.HANDLING, duration = null, timestamp = timestamp)
    private val lock: Lock = ReentrantLock()
    private val standingSamples = mutableListOf<Boolean>()
    private val screenOffSamples = mutableListOf<Boolean>()
    private val phoneCallSamples = mutableListOf<Boolean>()

    fun addPhoneCallSample(isInCall: Boolean) {
        lock.withLock {
            phoneCallSamples.add(isInCall)
        }
    }

    fun addScreenOffSample(isScreenOff: Boolean) {
        lock.withLock {
            screenOffSamples.add(isScreenOff)
        }
    }

    fun addStandingSample(isStanding: Boolean) {
        lock.withLock {
            standingSamples.add(isStanding)
        }
    }

    val event: Distraction
        get() = lock.withLock {
            current
        }

    /**
     * Moves the event's timestamp while keeping its type and duration. Reading event and calling
     * setEvent inside withLock works because ReentrantLock lets the same thread lock again.
     */
    fun appendEvent(timestamp: Long) {
        lock.withLock {
            setEvent(
                Distraction(type = event.type, duration = event.duration, timestamp = timestamp),
            )
        }
    }

    fun setEvent(value: Distraction) {
        lock.withLock {
            this.current = value
        }
    }

    /**
     * Keeps the type and the start timestamp, and puts the given value in the duration field.
     */
    fun setEventEnd(timestamp: Long) {
        lock.withLock {
            setEvent(
                Distraction(type = event.type, duration = timestamp, timestamp = event.timestamp),
            )
        }
    }

    fun isPhoneCallDominant(): Boolean =
        lock.withLock {
            val sum = phoneCallSamples.filter { it }.size
            // With no samples the division is 0/0, which gives NaN, and NaN >= 0.5 is false, so an
            // empty list never counts as dominant. For example, 3 true samples out of 5 give 0.6,
            // which passes.
            val percentage = sum.toDouble() / phoneCallSamples.size
            Log.d("Phone call percentage: $percentage", tag = LogTag.DISTRACTION, target = LogTarget.CONSOLE)
            percentage >= 0.5
        }

    fun isScreenOffDominant(): Boolean =
        lock.withLock {
            val sum = screenOffSamples.filter { it }.size
            val percentage = sum.toDouble() / screenOffSamples.size
            Log.d("Screen off percentage: $percentage", tag = LogTag.DISTRACTION, target = LogTarget.CONSOLE)
            percentage >= 0.7
        }

    fun isStandingDominant(): Boolean =
        lock.withLock {
            val sum = standingSamples.filter { it }.size
            val percentage = sum.toDouble() / standingSamples.size
            Log.d("Handling standing percentage: $percentage", tag = LogTag.DISTRACTION, target = LogTarget.CONSOLE)
            percentage >= 0.9
        }
}
