/*
 * Measures how often each sensor type in SamplingSensor.FREQUENCIES actually delivers events, over
 * 30-second windows. Collectors call setFrequency for each event, which records the first and
 * latest timestamps per type and may bump a counter. A delayed task then divides each count by its
 * window length, saves the list to shared preferences through a Moshi serializer and passes it to
 * listeners. start arms the first task, each computation clears the window and arms the next one,
 * and stop cancels it. One reentrant lock guards state, timestamps, counts and the timer, so
 * nested locking from start or from the computation works.
 */
package com.telnono.drivekit.motion.sensor.implementation

import android.content.SharedPreferences
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.extensions.isCountable
import com.telnono.drivekit.extensions.sensorNameOf
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.sensor.DetectorState
import com.telnono.drivekit.motion.sensor.FrequencyListener
import com.telnono.drivekit.motion.sensor.SamplingSensor
import com.telnono.drivekit.motion.sensor.model.SamplingFrequencyInfo
import com.telnono.octokit.common.MoshiSerializer
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.DISTANT_FUTURE
import com.telnono.octokit.observers.SubscriptionsBag
import com.telnono.octokit.propertydelegates.preference.ComplexPreference
import org.koin.core.component.inject
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

internal class DefaultSampleFrequencyDetector : SamplingSensor, ScopedKoinComponent {
    /**
     * Reentrant because the state accessors and resetTimeout take the lock again while the caller
     * already holds it.
     */
    private val lock: Lock = ReentrantLock()

    override val listeners = SubscriptionsBag<FrequencyListener>()

    override var state: DetectorState = DetectorState.IDLE
        get() = lock.withLock { field }
        set(value) = lock.withLock {
            field = value
        }

    private var timeoutTask: TimerTask? = null
    /**
     * Keyed by sensor type, this holds the now() time in milliseconds of the first sample in the
     * current window; lastSampleTimes holds the latest one.
     */
    private val firstSampleTimes = mutableMapOf<Int, Long>()
    private val lastSampleTimes = mutableMapOf<Int, Long>()
    /**
     * Starts with a zero for every type, but start and each window reset clear it, so afterwards a
     * missing key means nothing was counted and the computation reports 0.0 Hz for that type.
     */
    private val sampleCounts = SamplingSensor.FREQUENCIES.associateWith { 0 }.toMutableMap()

    /**
     * Stored under the given key; until a first window completes, reads return one record per type
     * with 0.0 Hz and zero window bounds.
     */
    override var samplingFrequenciesHz: List<SamplingFrequencyInfo> by ComplexPreference(
        inject<SharedPreferences>(DriveKitDependencies.PLAIN_QUALIFIER),
        "motion.sampling.frequencies",
        SamplingSensor.FREQUENCIES.map { sensorType ->
            SamplingFrequencyInfo(
                sensorNameOf(sensorType),
                0.0,
                0,
                0
            )
        },
        serializer = MoshiSerializer(SampleFrequencyAdapterProvider)
    )

    override fun start() {
        lock.withLock {
            // Only IDLE can start; a second call while RUNNING logs and returns, so no second
            // timer is armed.
            if (state != DetectorState.IDLE) {
                Log.v(
                    "Not starting sample frequency detector because it's already started",
                    tag = LogTag.MOTION,
                    target = LogTarget.CONSOLE
                )
                return
            }
            Log.i("Starting sample frequency detector", tag = LogTag.MOTION)

            sampleCounts.clear()
            // Any leftover task is cancelled before arming the one that runs the first computation
            // after TIMEOUT_MILLIS.
            timeoutTask?.cancel()
            timeoutTask = delayedTask(
                TIMEOUT_MILLIS, { computeAverageFrequencies() })
            state = DetectorState.RUNNING
        }
    }

    override fun stop() {
        lock.withLock {
            if (state != DetectorState.RUNNING) {
                Log.v(
                    "Not stopping sample frequency detector because it's not running",
                    tag = LogTag.MOTION,
                    target = LogTarget.CONSOLE
                )
                return
            }
            Log.i("Stopping sample frequency detector", tag = LogTag.MOTION)

            // Clearing the window and cancelling the task here means a later start begins with a
            // fresh window.
            firstSampleTimes.clear()
            lastSampleTimes.clear()
            sampleCounts.clear()
            timeoutTask?.cancel()
            timeoutTask = null
            state = DetectorState.IDLE
        }
    }

    override fun setFrequency(frequency: Int) {
        // Events that arrive while not RUNNING leave no trace in the window.
        if (state != DetectorState.RUNNING) return

        lock.withLock {
            val now = now()
            // The first sample opens the time window, every later one moves its end
            val target = if (firstSampleTimes[frequency] == null) firstSampleTimes else lastSampleTimes
            target[frequency] = now
            if (!frequency.isCountable) {
                sampleCounts[frequency] = sampleCounts[frequency]?.plus(1) ?: 1
            }
        }
    }

    private fun computeAverageFrequencies() {
        lock.withLock {
            if (state != DetectorState.RUNNING) {
                Log.v(
                    "Not computing average sample frequencies because detector is not running",
                    tag = LogTag.MOTION,
                    target = LogTarget.CONSOLE
                )
                return
            }
            val profiles = mutableListOf<SamplingFrequencyInfo>()
            for (sensorType in SamplingSensor.FREQUENCIES) {
                val startTime = firstSampleTimes[sensorType] ?: Long.DISTANT_FUTURE
                val endTime = lastSampleTimes[sensorType] ?: Long.DISTANT_FUTURE
                // Example: a first sample at 10_000 ms and a last one at 40_000 ms give 30.0 s;
                // with 1500 counted samples the rate below is 50.0 Hz.
                val durationInSeconds = (endTime - startTime) / 1000.0
                // One type with no span, including a single sample (no end time) or none at all,
                // reports 0.0 Hz for that type; the window is still stored and sent.
                if (durationInSeconds <= 0) {
                    profiles.add(SamplingFrequencyInfo(sensorNameOf(sensorType), 0.0, firstSampleTimes[sensorType] ?: 0L, lastSampleTimes[sensorType] ?: 0L))
                    continue
                }
                // The rate is the counted samples divided by the span; a type with no count entry
                // reports 0.0 Hz.
                val profile = sampleCounts[sensorType]
                    ?.let { it / durationInSeconds }
                    ?.let { max(it, 0.0) }
                    ?: 0.0
                val samplingProfile = SamplingFrequencyInfo(sensorNameOf(sensorType), profile, startTime, endTime)
                profiles.add(samplingProfile)
            }
            // Assigning writes the list through the preference delegate before any listener sees
            // it.
            samplingFrequenciesHz = profiles
            // Clears the window and arms the next run, so computations repeat every TIMEOUT_MILLIS
            // until stop cancels the task.
            resetTimeout()
            // Listeners get a copy of the stored list, read back through the delegate.
            notifyListeners(samplingFrequenciesHz.toList())
        }
    }

    private fun resetTimeout() {
        lock.withLock {
            sampleCounts.clear()
            firstSampleTimes.clear()
            lastSampleTimes.clear()
            timeoutTask?.cancel()
            timeoutTask = delayedTask(TIMEOUT_MILLIS) { computeAverageFrequencies() }
        }
    }

    private fun notifyListeners(samplingProfiles: List<SamplingFrequencyInfo>) {
        // Called from computeAverageFrequencies while the lock is held, so each listener runs
        // under that lock.
        listeners.forEachListener { it.onSamplingProfiles(samplingProfiles) }
    }

    companion object {
        private val TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30)
    }
}
