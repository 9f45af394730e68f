/*
 * Streams one Android sensor's events into a buffer that a consumer empties with drainSamples.
 * start creates a dedicated HandlerThread and registers a listener on its looper. Each event is
 * reported to the injected SamplingSensor for rate tracking, mapped to a SensorInfo by the given
 * SensorEventMapper and appended under a lock. stop unregisters the listener, quits the thread and
 * drops unread samples, so samples must be drained before stop to keep them.
 */
package com.telnono.drivekit.motion.sensor.implementation

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.extensions.sensorNameOf
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.motion.sensor.SamplingSensor
import com.telnono.drivekit.motion.sensor.model.SensorInfo
import org.koin.core.component.inject
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SensorCollector(
    val sensorManager: SensorManager,
    var sensorType: Int,
    val sensorAdapter: SensorEventMapper
) : ScopedKoinComponent {

    private val detector: SamplingSensor by inject()
    private val pendingSamples = mutableListOf<SensorInfo>()
    private val sensorName = sensorNameOf(sensorType)
    private val lock: Lock = ReentrantLock()

    /**
     * Resolved once, on first access; it is null when the device has no default sensor of this
     * type, which hasSensor reports and start turns into an UnsupportedOperationException.
     */
    val sensor: Sensor? by lazy { sensorManager.getDefaultSensor(sensorType) }

    internal var handlerThread: HandlerThread? = null
        private set
    private var handler: Handler? = null

    /**
     * Copies and clears the buffer in one locked step, so each sample is returned by exactly one
     * call and events arriving meanwhile wait for the next call.
     */
    fun drainSamples(): List<SensorInfo> {
        val samples = mutableListOf<SensorInfo>()
        lock.withLock {
            samples.addAll(pendingSamples)
            pendingSamples.clear()
        }
        return samples
    }

    fun hasSensor(): Boolean {
        return sensor != null
    }

    @Throws(UnsupportedOperationException::class, IllegalStateException::class)
    fun start() {
        lock.withLock {
            // Drops samples left over from an earlier run.
            pendingSamples.clear()
        }

        // The thread, named after the sensor, is created before the sensor is checked, so a
        // failure below must tear it down.
        val thread = HandlerThread(sensorName)
        handlerThread = thread
        thread.start()
        val handler = Handler(thread.looper)
        this.handler = handler

        try {
            val sensor = sensor ?: throw UnsupportedOperationException("$sensorName is not available on the current platform")
            // For this overload the third argument is the sampling period in microseconds; 10_000
            // µs asks for about 100 events per second, delivered on the handler's thread.
            val registered = sensorManager.registerListener(
                sensorListener,
                sensor,
                MAX_REPORT_LATENCY_US,
                handler
            )
            if (!registered) {
                throw IllegalStateException("$sensorName could not be registered")
            }
        } catch (fault: Throwable) {
            if (handlerThread?.isAlive == true) {
                handlerThread?.quit()
            }
            handlerThread = null
            this.handler = null
            throw fault
        }
    }

    fun stop() {
        // Unregistering first stops new events before the thread they run on is quit.
        sensorManager.unregisterListener(sensorListener)
        if (handlerThread != null && handlerThread?.isAlive == true) {
            handlerThread?.quit()
        }
        handlerThread = null
        handler = null

        lock.withLock {
            pendingSamples.clear()
        }
    }

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null) return

            // Runs on the handler thread: the detector call takes the detector's own lock, then
            // the buffer lock guards the append against a concurrent drainSamples.
            detector.setFrequency(sensorType)
            val sample = sensorAdapter.toSample(event)
            lock.withLock {
                pendingSamples.add(sample)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            Log.d("Sensor accuracy changed: $sensor -> $accuracy", tag = LogTag.MOTION)
        }
    }

    companion object {
        private const val SENSOR_TYPE_DEFAULT = 100
        private const val MAX_REPORT_LATENCY_US = 10_000
    }
}
