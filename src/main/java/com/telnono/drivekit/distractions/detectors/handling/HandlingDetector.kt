/*
 * Detects the device being picked up or moved about during a trip from motion sensors, and records
 * each such episode as a handling distraction. A one-shot gravity reading seeds a gravity
 * estimate. Each accelerometer event then smooths, filters and compares that estimate with its
 * previous value, giving a lift measure and a wobble rate. classifyHandling turns these into
 * beginning, extending or scheduling the end of the current HandlingRecorder. Separately, a 100 ms
 * timer derives device pitch from the latest accelerometer and magnetic-field samples and feeds
 * standing, screen-off and phone-call samples into that recorder; startMonitoring must run first,
 * and stopMonitoring finalizes the open session, then clears all state.
 */
package com.telnono.drivekit.distractions.detectors.handling

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import com.telnono.drivekit.devicestate.DeviceStateChecker
import com.telnono.drivekit.distractions.detectors.AbstractDistractionDetector
import com.telnono.drivekit.distractions.detectors.DetectorState
import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.sensor.extensions.wallClockMillis
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.now
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.elapsedMillis
import com.telnono.octokit.extensions.fromMs2ToG
import com.telnono.octokit.extensions.fromRadToDeg
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.extensions.launch
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timer
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * Sensor callbacks run on a dedicated HandlerThread, tilt sampling on the SerialExecutor and the
 * delayed end on a timer thread. The inherited lock guards session changes and the latest sensor
 * samples, while the filter state is written by the sensor callbacks and reset by stopMonitoring.
 */
internal class HandlingDetector : AbstractDistractionDetector() {

    companion object {
        private const val MAX_SAMPLES: Int = 10
        /**
         * Requested delivery period of 100 000 µs, one event per 100 ms on each registered sensor.
         */
        private const val SENSOR_PERIOD_US: Int = 100000
        /**
         * Lower bound on the absolute gravityThickness above which an event counts as a lift; it
         * is checked before wobble.
         */
        private const val GRAVITY_THRESHOLD: Double = 0.7
        /**
         * Wobble is recognized only strictly between 0.09 and 0.3 radians per second of change
         * between events; for example a 0.02 rad change gives 0.2 and counts.
         */
        private const val WOBBLE_MIN_THRESHOLD: Double = 0.09
        private const val WOBBLE_MAX_THRESHOLD: Double = 0.3
        /**
         * Sessions shorter than 5000 ms are discarded by shouldDiscard.
         */
        private const val MIN_DURATION: Long = 5000L
        /**
         * Grace window: a handling event within 2000 ms of a session's provisional end extends
         * that session instead of starting another; the delayed end waits this plus MS_100, 2100
         * ms.
         */
        private const val MS_2_SEC: Long = 2000L
        private const val ACCEL_FILTER_WINDOW: Float = 0.14f
        private const val MIN_TILT_FOR_PERSISTANCE_CHECK_DEG: Float = 35f
        /**
         * A pitch change below 5 degrees between two sampling ticks counts as a standing sample.
         */
        private const val STANDING_TILT_DELTA_DEG: Double = 5.0
        private const val FLAT_Z_THRESHOLD: Double = 0.9
        private const val THRESHOLD_ANGLE_SMOOTHIE: Double = 0.7
        private const val THRESHOLD_DEGREES_STANDING: Double = 0.5
        private const val MS_100: Long = 100L
    }

    /**
     * Defaults to HANDLING only; setMonitoredDistractions replaces the whole list.
     */
    private var handledTypes: List<DistractionType> = listOf(DistractionType.HANDLING)
    override val monitoredDistractions: List<DistractionType> get() = handledTypes
    override fun setMonitoredDistractions(types: List<DistractionType>) { handledTypes = types }

    private val serialExecutor: SerialExecutor by inject()

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    private var startTime: Long? = null

    private var gravity: FloatArray? = null
    private var gyroSample: FloatArray? = null
    private var accelSample: FloatArray? = null
    private var newGravity = floatArrayOf(0.0f, 0.0f, 0.0f)
    private var synthesizedAccel = floatArrayOf(0.0f, 0.0f, 0.0f)
    private var intermediateAccel = floatArrayOf(0.0f, 0.0f, 0.0f)
    private var wobbleThickness: Float = 0.0f
    private var gravityThickness: Float = 0.0f
    private var tiltHistory: MutableList<Float> = mutableListOf()
    private var rollingTiltSum: Double = 0.0
    private var currentDistraction: HandlingRecorder? = null
    private var lastTiltDegrees: Double? = null
    private var lastGravity: FloatArray? = null

    private var samplingTimer: Timer? = null
    private var finalTimer: TimerTask? = null

    private val deviceState: DeviceStateChecker by inject()
    /**
     * Resolved once on first use. If the service is missing or the cast fails, the failure is
     * logged and null is cached, so every later registerSensor throws and startMonitoring backs
     * out.
     */
    private val sensorManager: SensorManager? by lazy {
        try {
            (get<Context>().getSystemService(Context.SENSOR_SERVICE)
                ?: throw UnsupportedOperationException("service sensor not found")) as SensorManager
        } catch (t: Throwable) {
            Log.f(
                "Cannot find sensor system service",
                throwable = t,
                tag = LogTag.DISTRACTION
            )
            null
        }
    }

    /**
     * Reads the gravity sensor once: the first event seeds both filters in g units and then
     * unregisters this listener, so later gravity changes come only from calculateRollingMean.
     */
    private val accelListener = object : SensorEventListener {

        override fun onSensorChanged(event: SensorEvent) {
            val x = fromMs2ToG(event.values[0])
            val y = fromMs2ToG(event.values[1])
            val z = fromMs2ToG(event.values[2])
            gravity = floatArrayOf(x, y, z)
            // The intermediateAccel array shall also be seeded so that it is not at zero
            // when starting to register to the linearAccel listener
            intermediateAccel = floatArrayOf(x, y, z)
            unregisterAccelSensor()
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /**
     * The order per accelerometer event matters: calculateRollingMean moves the gravity estimate,
     * updateLinearAccel uses it, updateTiltAngle reads both results and classifyHandling acts on
     * them. Until the gravity listener has fired, the three steps return early and classification
     * sees the previous thickness values, initially zero.
     */
    private val linearAccelListener = object : SensorEventListener {

        override fun onSensorChanged(event: SensorEvent) {
            val x = fromMs2ToG(event.values[0])
            val y = fromMs2ToG(event.values[1])
            val z = fromMs2ToG(event.values[2])
            // accelSample is read by the sampling timer on another thread, so it is replaced under
            // the lock.
            lock.withLock {
                accelSample = floatArrayOf(x, y, z)
            }
            calculateRollingMean(x, y, z)
            updateLinearAccel(x, y, z)
            updateTiltAngle()

            classifyHandling(event.wallClockMillis)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /**
     * Registered for the magnetic-field sensor; the latest values become the geomagnetic input of
     * computeTiltAngle.
     */
    private val gyroListener = object : SensorEventListener {

        override fun onSensorChanged(event: SensorEvent) {
            lock.withLock {
                gyroSample = event.values
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /**
     * Această funcție calculează efectul componentei liniare a accelerometrului asupra gravitației.
     *
     * Procesul include:
     * 1. Extragerea semnalului pur al gravitației prin filtrare trece-jos.
     * 2. Extragerea componentei liniare prin filtrare trece-sus.
     * 3. Calcularea semnalului final de accelerometru doar cu componenta gravitațională.
     */
    fun updateLinearAccel(x: Float, y: Float, z: Float) {
        val gravityVector = gravity ?: return

        // With alpha = 1/4.5 ≈ 0.222, intermediateAccel is a low-pass giving 0.778 weight to the
        // new sample; for x = 1.0 and a previous 0.9 it becomes about 0.978.
        val smoothingFactor = getLinearSmoothingFactor()
        intermediateAccel[0] = x * (1 - smoothingFactor) + intermediateAccel[0] * smoothingFactor
        intermediateAccel[1] = y * (1 - smoothingFactor) + intermediateAccel[1] * smoothingFactor
        intermediateAccel[2] = z * (1 - smoothingFactor) + intermediateAccel[2] * smoothingFactor

        // newGravity is the high-pass residue, x minus the low-pass, 0.022 in that example.
        newGravity[0] = x - intermediateAccel[0]
        newGravity[1] = y - intermediateAccel[1]
        newGravity[2] = z - intermediateAccel[2]

        // Algebraically this is intermediateAccel minus the gravity estimate; with gravity 0.95
        // the example gives about 0.028 g.
        synthesizedAccel[0] = x - newGravity[0] - gravityVector[0]
        synthesizedAccel[1] = y - newGravity[1] - gravityVector[1]
        synthesizedAccel[2] = z - newGravity[2] - gravityVector[2]
    }

    /**
     * Exponential moving average of raw acceleration kept in gravity in place: alpha = 1/1.014 ≈
     * 0.986, so each sample contributes about 1.4%; an old value of 1.0 and a sample of 0 give
     * about 0.986.
     */
    fun calculateRollingMean(x: Float, y: Float, z: Float) {
        val gravityVector = gravity ?: return

        val smoothingFactor = getAccelSmoothingFactor()
        gravityVector[0] = x * (1 - smoothingFactor) + gravityVector[0] * smoothingFactor
        gravityVector[1] = y * (1 - smoothingFactor) + gravityVector[1] * smoothingFactor
        gravityVector[2] = z * (1 - smoothingFactor) + gravityVector[2] * smoothingFactor
    }

    /**
     * Projects the synthesized acceleration onto the gravity vector and computes the
     * tilt angle between the current and the previous gravity vector.
     */
    fun updateTiltAngle() {
        val gravityVector = gravity ?: return
        // Dot product of the gravity estimate and the synthesized acceleration, the acceleration's
        // component along gravity scaled by the gravity magnitude (about 1 g), used as the lift
        // measure.
        gravityThickness =
            gravityVector[0] * synthesizedAccel[0] + gravityVector[1] * synthesizedAccel[1] + gravityVector[2] * synthesizedAccel[2]
        // On the first event after a start or stop, lastGravity is a copy of the current vector,
        // so the angle comes out zero or NaN.
        val normalizedGravity = lastGravity ?: gravityVector.clone().also { lastGravity = it }
        val dotProduct = gravityVector[0] * normalizedGravity[0] + gravityVector[1] * normalizedGravity[1] + gravityVector[2] * normalizedGravity[2]
        val gravityMagnitude = sqrt(gravityVector[0] * gravityVector[0] + gravityVector[1] * gravityVector[1] + gravityVector[2] * gravityVector[2])
        val prevGravityMagnitude = sqrt(normalizedGravity[0] * normalizedGravity[0] + normalizedGravity[1] * normalizedGravity[1] + normalizedGravity[2] * normalizedGravity[2])
        // Float rounding can push the cosine just above 1, so acos returns NaN; such events are
        // dropped below, but lastGravity is still updated first.
        val tiltAngleRadians = acos(dotProduct / (gravityMagnitude * prevGravityMagnitude))
        // A copy is required because calculateRollingMean mutates gravity in place; keeping the
        // same array would make every later angle zero.
        lastGravity = gravityVector.clone()
        if (tiltAngleRadians.isNaN()) return

        // Logic for a rolling average of tilt angles over the last 5 seconds
        val delta = tiltAngleRadians
        // The angle divided by 0.1 is a rate in radians per second when events arrive 100 ms
        // apart.
        wobbleThickness = delta / 0.1f
        // rint(5 / 0.1f) = 50; the history is trimmed only when it already holds more than 50, so
        // it settles at 51 entries and rollingTiltSum stays their sum.
        val samplesToKeep = Math.rint((5 / 0.1f).toDouble()).toFloat()
        if (tiltHistory.size.toFloat() > samplesToKeep) {
            rollingTiltSum -= tiltHistory.removeFirst()
        }
        rollingTiltSum += delta
        tiltHistory.add(delta)
    }

    /**
     * Starts only from IDLE. The handler thread must exist before registration so callbacks reach
     * its looper. If any sensor is missing or refuses registration, everything is torn down and
     * the state stays IDLE. condition.signalAll wakes threads waiting on the detector state.
     */
    override fun startMonitoring() {
        lock.withLock {
            if (state == DetectorState.IDLE) {
                try {
                    Log.d(
                        "Starting handling detector",
                        tag = LogTag.DISTRACTION,
                        target = LogTarget.LOCAL
                    )
                    startHandlerThread()
                    startSamplingTimer()
                    registerSensor(Sensor.TYPE_GRAVITY, accelListener)
                    registerSensor(Sensor.TYPE_ACCELEROMETER, linearAccelListener)
                    registerSensor(Sensor.TYPE_MAGNETIC_FIELD, gyroListener)
                    state = DetectorState.RUNNING
                    startTime = now()
                    condition.signalAll()
                } catch (throwable: Throwable) {
                    Log.w(
                        "Failed to register sensors to detect handling distraction",
                        throwable = throwable,
                        tag = LogTag.DISTRACTION
                    )
                    unregisterAllSensors()
                    stopSamplingTimer()
                    stopHandlerThread()
                }
            } else {
                Log.v(
                    "Not starting handling detector because it's already started",
                    tag = LogTag.DISTRACTION,
                    target = LogTarget.CONSOLE
                )
                return
            }
        }
    }

    override fun stopMonitoring() {
        lock.withLock {
            if (state != DetectorState.RUNNING) {
                Log.v(
                    "Not stopping handling detector because it's not running",
                    tag = LogTag.DISTRACTION,
                    target = LogTarget.CONSOLE
                )
                return
            } else {
                Log.d(
                    "Stopping handling detector",
                    tag = LogTag.DISTRACTION,
                    target = LogTarget.LOCAL
                )
                // The delayed end and the timer are stopped first so neither fires after the state
                // below is cleared. endSession then stores or discards the open distraction before
                // sensors and filters are reset.
                cancelDelayedEnd()
                stopSamplingTimer()
                endSession()
                unregisterAllSensors()
                stopHandlerThread()
                startTime = null
                lastGravity = null
                lastTiltDegrees = null
                gravity = null
                tiltHistory = mutableListOf()
                // Also drops a recorder that endSession kept because its trip was not found.
                currentDistraction = null
                gyroSample = null
                accelSample = null
                state = DetectorState.IDLE
                condition.signalAll()
            }
        }
    }

    /**
     * HandlerThread whose looper receives all sensor callbacks.
     */
    private fun startHandlerThread() {
        val thread = HandlerThread("b")

        handlerThread = thread
        thread.start()
        handler = Handler(thread.looper)
    }

    private fun stopHandlerThread() {
        // Only a live thread is quit; the references are cleared either way, so the next start
        // creates a fresh thread.
        handlerThread?.takeIf { it.isAlive }?.quit()
        handler = null
        handlerThread = null
    }

    /**
     * Throws when the manager, the sensor type or the registration is unavailable; startMonitoring
     * catches this and unregisters whatever was already registered.
     */
    private fun registerSensor(
        sensorType: Int,
        listener: SensorEventListener
    ) {
        sensorManager?.let {
            val sensor = it.getDefaultSensor(sensorType) ?: throw UnsupportedOperationException("${sensorName(sensorType)} is not available on the current platform")
            // Passing handler delivers the callbacks on the handler thread's looper rather than
            // the main thread.
            val registered = it.registerListener(listener, sensor, SENSOR_PERIOD_US, handler)
            if(!registered) {
                throw IllegalStateException("${sensorName(sensorType)} could not be registered")
            }
        } ?: throw UnsupportedOperationException("Sensor Manager is not available on the current platform")
    }

    private fun sensorName(sensorType: Int): String {
        return when (sensorType) {
            Sensor.TYPE_GRAVITY -> "GRAVITY SENSOR"
            Sensor.TYPE_ACCELEROMETER -> "ACCELEROMETER"
            Sensor.TYPE_MAGNETIC_FIELD -> "MAGNETIC_FIELD"
            else -> "UNKNOWN"
        }
    }

    private fun unregisterAllSensors() {
        sensorManager?.let {
            it.unregisterListener(linearAccelListener)
            it.unregisterListener(accelListener)
            it.unregisterListener(gyroListener)
        }
    }

    /**
     * Called from the gravity listener itself after its first event.
     */
    private fun unregisterAccelSensor() {
        sensorManager?.let {
            it.unregisterListener(accelListener)
        }
    }

    private fun classifyHandling(sensorEventTimestamp: Long) {
        // Ignores events until more than 1 ms has elapsed since startTime; elapsedMillis also
        // fills in startTime if it is null.
        if (elapsedMillis() <= 1.0) {
            return
        }

        val now = sensorEventTimestamp

        // Determine cause based on gravityThickness threshold and wobbleThickness
        val cause: HandlingCause
        // Lift is checked before wobble, so an event matching both is a LIFT. For example,
        // gravityThickness -0.8 is a lift, 0.5 with wobble 0.2 is a wobble, and 0.5 with wobble
        // 0.05 leads to scheduleSessionEnd.
        if (abs(gravityThickness) > GRAVITY_THRESHOLD) {
            cause = HandlingCause.LIFT
        } else if (wobbleThickness > WOBBLE_MIN_THRESHOLD && wobbleThickness < WOBBLE_MAX_THRESHOLD) {
            cause = HandlingCause.WOBBLE
        } else {
            scheduleSessionEnd(now)
            return
        }

        // cause is used only in log messages.
        beginMonitoring(now, cause)
    }


    /**
     * Without a trip id nothing is recorded. With no recorder a new one starts, and a recorder
     * with a provisional end is extended or replaced. A recorder still open, with no end time,
     * matches no branch and is left untouched.
     */
    private fun beginMonitoring(now: Long, cause: HandlingCause) {
        lock.withLock {
            val tripId: Long =
                try {
                    getOngoingTripId()
                } catch (t: Throwable) {
                    Log.e("Failed to retrieve ongoing trip id", tag = LogTag.DISTRACTION)
                    return
                }

            val finished = this.currentDistraction
            when {
                finished == null -> {
                    Log.v(
                        "Begin monitoring handling distraction (cause=$cause)",
                        tag = LogTag.DISTRACTION
                    )
                    val distraction = HandlingRecorder(tripId, now)

                    currentDistraction = distraction
                    notifyDistractionBegin(distraction.event)
                }

                finished.event.endTime != null -> {
                    // The distraction has already finished, so check if it's newer than MS_2_SEC
                    val diffMillis: Long = now - finished.event.endTime!!
                    if (diffMillis < MS_2_SEC) {
                        // setEventEnd takes a duration from the start. With start 1000,
                        // provisional end 10000 and an event at 11500, the gap of 1500 is under
                        // 2000, so the duration becomes 10500 and the 2100 ms end timer restarts.
                        finished.setEventEnd(now - finished.event.timestamp)
                        scheduleDelayedEnd()
                    } else {
                        // The old session is finalized, stored or discarded, before a new recorder
                        // replaces it.
                        cancelDelayedEnd()
                        endSession()
                        Log.v(
                            "Begin monitoring new handling distraction (cause=$cause)",
                            tag = LogTag.DISTRACTION
                        )
                        val distraction = HandlingRecorder(tripId, now)
                        this.currentDistraction = distraction
                        notifyDistractionBegin(distraction.event)
                    }
                }
            }
        }
    }

    /**
     * Only a recorder without a duration gets a provisional end at this event; one already ending
     * keeps its end, so repeated quiet events do not push it forward.
     */
    private fun scheduleSessionEnd(now: Long) {
        currentDistraction?.let {
            if (it.event.duration == null) {
                it.setEventEnd(
                    now - it.event.timestamp
                )
                scheduleDelayedEnd()
            }
        }
    }

    private fun scheduleDelayedEnd() {
        finalTimer?.cancel()
        // Fires on a timer thread 2100 ms after the latest scheduling; any handling event in the
        // grace window calls this again and restarts the wait.
        finalTimer = delayedTask(MS_2_SEC + MS_100) {
            cancelDelayedEnd()
            endSession()
        }
    }

    private fun cancelDelayedEnd() {
        finalTimer?.cancel()
        finalTimer = null
    }

    private fun endSession() {
        lock.withLock {
            val distraction = currentDistraction ?: return

            // A session closed without a provisional end, for example from stopMonitoring, lasts
            // until now.
            if (distraction.event.duration == null) {
                distraction.setEventEnd(
                    distraction.event.timestamp.elapsedMillis
                )
            }
            // If the trip is not found, nothing is reported and the recorder stays current.
            val trip = tripRepository.getTripById(distraction.tripId) ?: return
            val distractionEndDate = distraction.event.endTime
            val tripEndDate = trip.endTime
            // Clamp to the trip end: start 1000, end 9000 and trip end 8000 give a duration of
            // 7000.
            if (distractionEndDate != null && tripEndDate != null && distractionEndDate > tripEndDate) {
                distraction.setEventEnd(tripEndDate - distraction.event.timestamp)
            }
            // A discarded event is only reported as discarded; kept events are stored and reported
            // as stopped.
            if (shouldDiscard(distraction)) {
                notifyDistractionDiscarded(distraction.event)
            } else {
                createDistraction(distraction.tripId, distraction.event)
                notifyDistractionStopped(distraction.event)
            }
            currentDistraction = null
        }
    }

    /**
     * Rules are tried in order and only the first match is logged; a missing duration never
     * discards. A 4500 ms session is logged as 4 seconds < 5 seconds because toSeconds truncates.
     */
    private fun shouldDiscard(distraction: HandlingRecorder): Boolean {
        return distraction.event.duration?.let {
            val discardReason = when {
                it < MIN_DURATION -> {
                    val durationSeconds = TimeUnit.MILLISECONDS.toSeconds(it)
                    val minDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(MIN_DURATION)
                    "Handling discarded because duration is $durationSeconds seconds < $minDurationSeconds seconds"
                }
                distraction.isStandingDominant() -> "Handling discarded because device is on a stand"
                distraction.isScreenOffDominant() -> "Handling discarded because device screen is off"
                distraction.isPhoneCallDominant() -> "Handling discarded because device is running a handheld phone call"
                else -> null
            } ?: return false

            Log.v(discardReason, tag = LogTag.DISTRACTION)
            return true
        } ?: false
    }

    /**
     * Storage errors, including the missing end time, are logged and swallowed, so endSession
     * still reports the distraction as stopped.
     */
    private fun createDistraction(tripId: Long, distraction: Distraction) {
        try {
            val endTime = distraction.endTime ?: throw StorageException.SyncFailure("missing handling duration")

            val distractionType = distraction.type

            val startDate = distraction.timestamp.iso8601
            val endDate = endTime.iso8601

            Log.i(
                "Creating distraction (type=$distractionType), startDate=$startDate, endDate=$endDate)",
                tag = LogTag.DISTRACTION
            )

            distractionRepository.saveDistraction(distraction, tripId)
        } catch (t: Throwable) {
            Log.e(
                "Create distraction (type=${distraction.type}) failed",
                throwable = t,
                tag = LogTag.DISTRACTION
            )
        }
    }

    private fun getSamplingInterval(): Float = MS_100 / 1000f
    private fun getAccelSmoothingFactor(): Float {
        val slidingWindowSize = 0.014f
        val alpha: Float = 1.0f / (1 + slidingWindowSize)
        return alpha
    }

    private fun getLinearSmoothingFactor(): Float {
        val slidingWindowSize = 3.5f
        val alpha = 1.0f / (1 + slidingWindowSize)
        return alpha
    }

    /**
     * Sets startTime to now when it is unset, so the first call measures from itself.
     */
    private fun elapsedMillis()= (startTime ?: now()).also { startTime = it }.elapsedMillis

    /**
     * Every 100 ms a task on the serial executor runs under the lock and derives pitch from the
     * latest accelerometer and magnetic samples. While a recorder exists, it adds one screen-off
     * and one phone-call sample, plus a standing sample once a previous tilt exists. Ticks missing
     * a sample or a rotation matrix leave lastTiltDegrees unchanged.
     */
    private fun startSamplingTimer() {
        samplingTimer?.cancel()
        samplingTimer = timer(initialDelay = 0L, period = MS_100) {
            serialExecutor.launch(Runnable {
                lock.withLock {
                    val accel = accelSample ?: return@Runnable
                    val gyro = gyroSample ?: return@Runnable
                    val newTiltRad = computeTiltAngle(accel, gyro) ?: return@Runnable
                    val newTiltDeg = fromRadToDeg(newTiltRad)
                    currentDistraction?.let { driveTrip ->
                        lastTiltDegrees?.let {
                            // For example 30° then 33° differ by 3, under 5, which makes a
                            // standing sample.
                            val isStableTilt = abs(it - newTiltDeg) < STANDING_TILT_DELTA_DEG
                            driveTrip.addStandingSample(isStableTilt)
                        }
                        driveTrip.addScreenOffSample(!deviceState.isScreenOn())
                        driveTrip.addPhoneCallSample(isDeviceStateReady())
                    }
                    // Updated even without a recorder, so the first tick of a new session already
                    // has a reference tilt.
                    lastTiltDegrees = newTiltDeg
                }
            })
        }
    }

    /**
     * Returns pitch in radians, or null when either input is empty or getRotationMatrix cannot
     * build a matrix from them.
     */
    private fun computeTiltAngle(gravityVector: FloatArray, geomagneticField: FloatArray): Double? {
        if (gravityVector.isEmpty() || geomagneticField.isEmpty()) {
            // can't compute orientation as no required sensors are available
            return null
        }

        val orientation = FloatArray(3)
        val inR = FloatArray(9)

        if (!SensorManager.getRotationMatrix(
            inR,
            null,
            gravityVector, geomagneticField
        )) {
            return null
        }

        val outR = FloatArray(9)

        // Remaps so the device's Z axis takes the role of Y before the angles are read.
        SensorManager.remapCoordinateSystem(
            inR,
            SensorManager.AXIS_X,
            SensorManager.AXIS_Z,
            outR
        )

        SensorManager.getOrientation(outR, orientation)

        // Index 1 of the getOrientation result is the pitch angle.
        return orientation[1].toDouble()
    }

    private fun isDeviceStateReady(): Boolean = with(deviceState) {
        // Both must be true, so a call held to the ear counts as a phone-call sample, and these
        // dominate in isPhoneCallDominant.
        isInCall() && isHandsetRouted()
    }

    /**
     * Cancelling stops further ticks; a task already handed to the serial executor still runs,
     * guarded by its null checks on the samples.
     */
    private fun stopSamplingTimer() {
        samplingTimer?.cancel()
        samplingTimer = null
    }
}
