/*
 * Drives five Android sensor channels (accelerometer, linear acceleration, magnetic field,
 * gyroscope, rotation vector) and periodically merges their samples into Motion records for
 * subscribed listeners. start and stop move the manager between IDLE and RUNNING under one lock,
 * and start also subscribes a frequency listener to the sampling service and launches a fixed-rate
 * timer. Each timer tick posts buildMotions to the serial executor. buildMotions collects every
 * channel's samples through drainSamples and pairs each accelerometer sample with the
 * nearest-in-time sample of the other four. The mapper classes turn a SensorEvent into a
 * SensorInfo.
 */
package com.telnono.drivekit.motion.sensor.implementation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.sensor.FrequencyListener
import com.telnono.drivekit.motion.sensor.MotionListener
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.motion.sensor.MotionState
import com.telnono.drivekit.motion.sensor.SamplingSensor
import com.telnono.drivekit.motion.sensor.extensions.eventMillis
import com.telnono.drivekit.motion.sensor.extensions.wallClockMillis
import com.telnono.drivekit.motion.sensor.model.Motion
import com.telnono.drivekit.motion.sensor.model.SamplingFrequencyInfo
import com.telnono.drivekit.motion.sensor.model.SensorInfo
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.fromMs2ToG
import com.telnono.octokit.extensions.launch
import com.telnono.octokit.observers.SubscriptionsBag
import java.util.Timer
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.fixedRateTimer
import kotlin.concurrent.withLock
import kotlin.math.abs
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.scope.Scope

class DefaultMotionManager : MotionSensor, ScopedKoinComponent {
    
    companion object {
        /**
         * Used as both the initial delay and the period, so the first buildMotions runs 10 s after
         * start and then every 10 s.
         */
        const val TIMER_PERIOD_MS = 10_000L
        /**
         * Gives a window of at most nine indices, from index-4 to index+4, clamped to the list
         * bounds.
         */
        const val SEARCH_RADIUS = 4
    }

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    val serialExecutor by inject<SerialExecutor>()

    val sensorService by inject<SamplingSensor>()

    val lock: Lock = ReentrantLock()

    val stateCondition: Condition = lock.newCondition()

    /**
     * Resolved on first access, which is the init block, so the lookup happens during
     * construction. It yields null, logged at fatal level, when the lookup throws or the cast
     * gives null.
     */
    val sensorManager by lazy {
        try {
            get<Context>().getSystemService(Context.SENSOR_SERVICE) as SensorManager?
                ?: throw UnsupportedOperationException("service ${Context.SENSOR_SERVICE} not found")
        } catch (e: Throwable) {
            Log.f("Cannot find sensor system service", throwable = e, tag = LogTag.MOTION)
            null
        }
    }

    var timer: Timer? = null

    /**
     * The profile list is ignored, and each delivery simply calls sensorService.start() again.
     */
    val frequencyListener = object : FrequencyListener {
        override fun onSamplingProfiles(samplingProfiles: List<SamplingFrequencyInfo>) {
            sensorService.start()
        }
    }

    /**
     * Both accessors take the same lock as start and stop. Because the lock is reentrant, setting
     * state inside their withLock blocks does not deadlock.
     */
    override var state: MotionState = MotionState.IDLE
        get() = lock.withLock { field }
        set(value) {
            lock.withLock {
                field = value
            }
        }

    override val listeners = SubscriptionsBag<MotionListener>()

    /**
     * Every channel stays null when sensorManager was null at construction. In that case each ?.
     * call is a no-op and buildMotions dispatches an empty list.
     */
    var accelerometerChannel: SensorCollector? = null

    var linearAccelChannel: SensorCollector? = null

    var magneticChannel: SensorCollector? = null

    var gyroscopeChannel: SensorCollector? = null

    var rotationVectorChannel: SensorCollector? = null


    /**
     * The accelerometer is the time base, so at most one Motion is produced per accelerometer
     * sample. A sample is skipped unless all four other channels have a match within the window,
     * so one empty channel yields no motions at all.
     */
    fun buildMotions() {
        val accelAll = accelerometerChannel?.drainSamples() ?: emptyList()
        val linAccelAll = linearAccelChannel?.drainSamples() ?: emptyList()
        val gyroAll = gyroscopeChannel?.drainSamples() ?: emptyList()
        val magAll = magneticChannel?.drainSamples() ?: emptyList()
        val rotAll = rotationVectorChannel?.drainSamples() ?: emptyList()

        val motions = mutableListOf<Motion>()

        for ((i, accel) in accelAll.withIndex()) {
            // The accelerometer index i is reused as the search position in the other lists. For
            // example, if there are 100 accelerometer samples and 50 gyroscope samples, i=80 gives
            // start 76 > end 49, so no match is found.
            val lin = findNearestSample(accel.systemUptime, i, linAccelAll)
            val mag = findNearestSample(accel.systemUptime, i, magAll)
            val gyro = findNearestSample(accel.systemUptime, i, gyroAll)
            val rot = findNearestSample(accel.systemUptime, i, rotAll)

            if (lin == null || mag == null || gyro == null || rot == null) continue

            // Both timestamps come from the accelerometer sample. The shown mappers set accuracy
            // to 0, so magneticAccuracy is 0 for them.
            motions += Motion(
                accelerationX = accel.sensorX.toDouble(),
                accelerationY = accel.sensorY.toDouble(),
                accelerationZ = accel.sensorZ.toDouble(),
                magneticAccuracy = mag.accuracy,
                magneticX = mag.sensorX.toDouble(),
                magneticY = mag.sensorY.toDouble(),
                magneticZ = mag.sensorZ.toDouble(),
                rotationX = rot.sensorX.toDouble(),
                rotationY = rot.sensorY.toDouble(),
                rotationZ = rot.sensorZ.toDouble(),
                rotationW = rot.sensorW.toDouble(),
                gyroX = gyro.sensorX.toDouble(),
                gyroY = gyro.sensorY.toDouble(),
                gyroZ = gyro.sensorZ.toDouble(),
                linearAccelerationX = lin.sensorX.toDouble(),
                linearAccelerationY = lin.sensorY.toDouble(),
                linearAccelerationZ = lin.sensorZ.toDouble(),
                timestamp = accel.timestamp,
                timestampChanged = false,
                systemUptime = accel.systemUptime,
            )
        }

        // The list is dispatched even when it is empty.
        dispatchMotions(motions)
    }

    /**
     * Every listener receives the same mutable list instance, so a change made by one listener is
     * seen by the ones after it.
     */
    fun dispatchMotions(motions: MutableList<Motion>) {
        listeners.forEachListener { it.onMotionsDetected(motions) }
    }

    // Looks only within SEARCH_RADIUS positions around the given index for the sample closest in time.
    fun findNearestSample(targetTime: Long, index: Int, list: List<SensorInfo>): SensorInfo? {
        if (list.isEmpty()) return null
        // Example: index 10 with list size 12 gives start 6 and end 11.
        val start = (index - SEARCH_RADIUS).coerceAtLeast(0)
        val end = (index + SEARCH_RADIUS).coerceAtMost(list.size - 1)
        // This happens when index is at least size + SEARCH_RADIUS. For example, size 5 and index
        // 9 give start 5 and end 4.
        if (start > end) return null
        var bestIdx = 0
        var bestDiff = Long.MAX_VALUE
        for (k in start..end) {
            val diff = abs(list[k].systemUptime - targetTime)
            // The strict comparison keeps the earliest index when two samples are equally close.
            if (diff < bestDiff) {
                bestDiff = diff
                bestIdx = k
            }
        }
        return list[bestIdx]
    }

    /**
     * This acts only when state is RUNNING. It stops the channels and the sampling service,
     * cancels the timer, returns to IDLE, and wakes any waiters on stateCondition.
     */
    override fun stop() {
        // The whole teardown runs under the lock, so a concurrent start cannot interleave with it.
        lock.withLock {
            if (state != MotionState.RUNNING) {
                Log.v("Not stopping motion manager because it's not running", tag = LogTag.MOTION, target = LogTarget.CONSOLE)
                return
            }

            Log.i("Stopping motion manager", tag = LogTag.MOTION)

            stopAllChannels()
            // The listener is unsubscribed before the service stops, so no late profile restarts it.
            sensorService.unsubscribe(frequencyListener)
            sensorService.stop()
            // Cancelling the timer does not withdraw a buildMotions already posted to the serial
            // executor.
            cancelPeriodicTimer()
            state = MotionState.IDLE
            stateCondition.signalAll()
        }
    }

    /**
     * This acts only from IDLE and with a sensor manager present. It starts the sampling service,
     * every channel and the timer, and moves to RUNNING.
     */
    override fun start() {
        // Holding the lock for the whole sequence makes a second concurrent start see RUNNING and
        // return.
        lock.withLock {
            if (state != MotionState.IDLE) {
                Log.v("Not starting motion manager because it's already started", tag = LogTag.MOTION, target = LogTarget.CONSOLE)
                return
            }

            if (sensorManager == null) {
                Log.v("Not starting motion manager because cannot retrieve sensor manager", tag = LogTag.MOTION, target = LogTarget.CONSOLE)
                return
            }

            Log.i("Starting motion manager", tag = LogTag.MOTION)

            try {
                // The listener is subscribed before the service starts, so the first profiles are
                // not missed.
                sensorService.subscribe(frequencyListener, serialExecutor)
                // The service is also restarted by frequencyListener each time profiles arrive.
                sensorService.start()

                startAccelerometerChannel()
                startLinearAccelChannel()
                startGyroscopeChannel()
                startMagneticChannel()
                startRotationVectorChannel()
                startPeriodicTimer()
                // State is set last, so an exception in any earlier step leaves IDLE and start can
                // be called again.
                state = MotionState.RUNNING
                stateCondition.signalAll()
            } catch (e: Throwable) {
                Log.w("Failed to start motion manager", throwable = e, tag = LogTag.MOTION)
                stopAllChannels()
                cancelPeriodicTimer()
            }
        }
    }

    /**
     * This does not read state. It is true only when all five channels exist and report hasSensor,
     * so it can be true while the manager is IDLE.
     */
    override fun isRunning(): Boolean {
        return accelerometerChannel?.hasSensor() == true &&
            linearAccelChannel?.hasSensor() == true &&
            magneticChannel?.hasSensor() == true &&
            gyroscopeChannel?.hasSensor() == true &&
            rotationVectorChannel?.hasSensor() == true
    }

    private fun startPeriodicTimer() {
        // The previous timer is cancelled before replacement so that two timers never post builds
        // at the same time.
        timer?.cancel()
        timer = fixedRateTimer(daemon = false, initialDelay = TIMER_PERIOD_MS, period = TIMER_PERIOD_MS) {
            // Posting to the serial executor moves buildMotions off the timer thread and runs it
            // in order with other work queued on that executor.
            serialExecutor.launch { buildMotions() }
        }
    }

    private fun cancelPeriodicTimer() {
        timer?.cancel()
        // A cancelled java.util.Timer cannot be rescheduled, so the reference is cleared and the
        // next start creates a fresh one.
        timer = null
    }

    fun startAccelerometerChannel() {
        accelerometerChannel?.start()
    }

    fun startLinearAccelChannel() {
        linearAccelChannel?.start()
    }

    fun startGyroscopeChannel() {
        gyroscopeChannel?.start()
    }

    fun startMagneticChannel() {
        magneticChannel?.start()
    }

    fun startRotationVectorChannel() {
        rotationVectorChannel?.start()
    }

    fun stopAllChannels() {
        accelerometerChannel?.stop()
        linearAccelChannel?.stop()
        magneticChannel?.stop()
        gyroscopeChannel?.stop()
        rotationVectorChannel?.stop()
    }

    init {
        // Channels are created only here, once per instance. If the sensor manager is missing at
        // construction, they are never created later.
        sensorManager?.let { sm ->
            accelerometerChannel = SensorCollector(sm, Sensor.TYPE_ACCELEROMETER, AccelerometerEventMapper())
            linearAccelChannel = SensorCollector(sm, Sensor.TYPE_LINEAR_ACCELERATION, LinearAccelEventMapper())
            magneticChannel = SensorCollector(sm, Sensor.TYPE_MAGNETIC_FIELD, MagneticEventMapper())
            gyroscopeChannel = SensorCollector(sm, Sensor.TYPE_GYROSCOPE, GyroscopeEventMapper())
            rotationVectorChannel = SensorCollector(sm, Sensor.TYPE_ROTATION_VECTOR, RotationVectorEventMapper())
        }
    }
}

/**
 * Values are converted from m/s² to g, and timestamp comes from wallClockMillis. systemUptime comes
 * from eventMillis and is the key used for matching.
 */
class AccelerometerEventMapper : SensorEventMapper {
    override fun toSample(event: SensorEvent) = SensorInfo(
        sensorX = event.values[0].fromMs2ToG(),
        sensorY = event.values[1].fromMs2ToG(),
        sensorZ = event.values[2].fromMs2ToG(),
        sensorW = 0.0f,
        accuracy = 0,
        timestamp = event.wallClockMillis,
        locationTimestampChanged = false,
        systemUptime = event.eventMillis
    )
}

/**
 * Works the same way as the accelerometer mapper: converts m/s² to g, and uses eventMillis as the
 * matching key.
 */
class LinearAccelEventMapper : SensorEventMapper {
    override fun toSample(event: SensorEvent) = SensorInfo(
        sensorX = event.values[0].fromMs2ToG(),
        sensorY = event.values[1].fromMs2ToG(),
        sensorZ = event.values[2].fromMs2ToG(),
        sensorW = 0.0f,
        accuracy = 0,
        timestamp = event.wallClockMillis,
        locationTimestampChanged = false,
        systemUptime = event.eventMillis
    )
}

/**
 * The values are passed through without unit conversion, unlike the two acceleration mappers.
 */
class MagneticEventMapper : SensorEventMapper {
    override fun toSample(event: SensorEvent) = SensorInfo(
        sensorX = event.values[0],
        sensorY = event.values[1],
        sensorZ = event.values[2],
        sensorW = 0.0f,
        accuracy = 0,
        timestamp = event.wallClockMillis,
        locationTimestampChanged = false,
        systemUptime = event.eventMillis
    )
}

/**
 * The raw values are passed through unchanged, and sensorW is fixed at 0.
 */
class GyroscopeEventMapper : SensorEventMapper {
    override fun toSample(event: SensorEvent) = SensorInfo(
        sensorX = event.values[0],
        sensorY = event.values[1],
        sensorZ = event.values[2],
        sensorW = 0.0f,
        accuracy = 0,
        timestamp = event.wallClockMillis,
        locationTimestampChanged = false,
        systemUptime = event.eventMillis
    )
}

/**
 * This is the only mapper that reads values[3], so it needs an event array of at least four
 * entries. A shorter array throws ArrayIndexOutOfBoundsException.
 */
class RotationVectorEventMapper : SensorEventMapper {
    override fun toSample(event: SensorEvent) = SensorInfo(
        sensorX = event.values[0],
        sensorY = event.values[1],
        sensorZ = event.values[2],
        sensorW = event.values[3],
        accuracy = 0,
        timestamp = event.wallClockMillis,
        locationTimestampChanged = false,
        systemUptime = event.eventMillis
    )
}
