/*
 * Sends readings through five Robolectric sensors into the motion sensor manager and checks both
 * of its outputs. The merged Motion batches reach a MotionListener, and the per-sensor sampling
 * rates are measured by the SamplingSensor and stored in the plain shared preferences. The scope
 * supplies a SerialExecutor and the fallback sampling sensor. Listeners run on a direct executor
 * and hand results to blocking queues that the test polls with timeouts. The manager must be
 * started before events are sent, and after stop it must be IDLE.
 */
package com.telnono.drivekit.motion

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import com.telnono.drivekit.DriveKitTestScope
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.MotionSensorDefinition
import com.telnono.drivekit.di.MotionSensorFallbackDefinition
import com.telnono.drivekit.motion.sensor.FrequencyListener
import com.telnono.drivekit.motion.sensor.MotionListener
import com.telnono.drivekit.motion.sensor.MotionState
import com.telnono.drivekit.motion.sensor.SamplingSensor
import com.telnono.drivekit.motion.sensor.model.Motion
import com.telnono.drivekit.motion.sensor.model.SamplingFrequencyInfo
import com.telnono.octokit.common.now
import com.telnono.octokit.executors.SerialExecutor
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.emptyParametersHolder
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MotionSamplingTest {

    private val types = listOf(
        Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD,
        Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR
    )

    @Test
    fun `sensor events become motion samples and the sampling frequencies are measured and saved`() {
        val context = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        // Registers one shadow sensor per type and keeps it, so events can be sent from that
        // sensor.
        val byType = types.associateWith { ShadowSensor.newInstance(it).also(sensors::addSensor) }
        val scope = DriveKitTestScope.load {
            scoped { SerialExecutor() }
            scoped<SamplingSensor> { MotionSensorFallbackDefinition(this, emptyParametersHolder()) }
        }
        val batches = LinkedBlockingQueue<List<Motion>>()
        val frequencies = LinkedBlockingQueue<List<SamplingFrequencyInfo>>()
        val manager = MotionSensorDefinition(scope, emptyParametersHolder())
        manager.subscribe(object : MotionListener {
            // Empty batches are dropped so the first poll returns a batch that holds samples.
            override fun onMotionsDetected(motions: List<Motion>) { if (motions.isNotEmpty()) batches.add(motions) }
        }, Executor { it.run() })
        scope.get<SamplingSensor>().subscribe(object : FrequencyListener {
            override fun onSamplingProfiles(samplingProfiles: List<SamplingFrequencyInfo>) { frequencies.add(samplingProfiles) }
        }, Executor { it.run() })
        manager.start()
        assertTrue(manager.isRunning())

        repeat(20) { round ->
            for ((type, sensor) in byType) {
                // Every sensor gets the same four values; round, 0 to 19, in the third slot marks
                // which round a sample came from.
                val values = floatArrayOf(SensorManager.GRAVITY_EARTH, 0f, round.toFloat(), 1f)
                val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
                sensors.sendSensorEventToListeners(event, sensor)
            }
            // Both clocks move on: the wall clock the rates are measured with, and the uptime of the events.
            Thread.sleep(50)
            SystemClock.sleep(50)
        }

        // All 20 rounds are expected in one batch of 20 motions, one per round.
        val samples = batches.poll(15, TimeUnit.SECONDS)
        assertEquals(20, samples?.size)
        with(samples!!.last()) {
            // An x reading of GRAVITY_EARTH comes out as 1.0, so acceleration is expected in g.
            assertEquals(1.0, accelerationX, 1e-3)
            // The last round is 19, read from the gyroscope's third value; rotationW comes from
            // the fourth value.
            assertEquals(19.0, gyroZ, 1e-6)
            assertEquals(1.0, rotationW, 1e-6)
            assertTrue("epoch timestamp $timestamp", timestamp in now() - 20_000..now())
            assertTrue("uptime $systemUptime", systemUptime <= SystemClock.elapsedRealtime())
        }

        // Twenty events per sensor, 50 ms apart, come to about 20 Hz, well inside the accepted
        // 5–40 Hz. The wait for the rates is allowed up to 35 s.
        val measured = frequencies.poll(35, TimeUnit.SECONDS)
        assertEquals(types.size, measured?.size)
        assertTrue(measured!!.all { it.frequencyHz in 5.0..40.0 })
        // The JSON saved under motion.sampling.frequencies must hold the first measured rate
        // exactly as it was reported.
        val saved = scope.get<android.content.SharedPreferences>(DriveKitDependencies.PLAIN_QUALIFIER)
            .getString("motion.sampling.frequencies", null)
        assertTrue(saved!!.contains("\"frequencyHz\":${measured[0].frequencyHz}"))
        manager.stop()
        assertEquals(MotionState.IDLE, manager.state)
    }
}
