/*
 * Checks that LifecycleMonitorImpl forwards process lifecycle events only while running. The same
 * activity run happens before start, between start and stop, and after stop; only the middle run's
 * start, resume, pause and stop may be recorded.
 */
package com.telnono.drivekit.lifecycle

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.startProcessLifecycle
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.lifecycle.implementation.LifecycleMonitorImpl
import com.telnono.drivekit.lifecycle.model.LifecycleEvent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleMonitorTest {

    @Test
    fun appLifecycleEventsReachTheListenersWhileRunning() {
        val app = RuntimeEnvironment.getApplication()
        DriveKitDependencies.setAndroidContext(app)
        startProcessLifecycle(app)
        val monitor = LifecycleMonitorImpl()
        val events = mutableListOf<LifecycleEvent>()
        monitor.subscribe(object : LifecycleListener {
            override fun onEvent(event: LifecycleEvent) {
                events += event
            }
        }, Runnable::run)
        // ProcessLifecycleOwner reports pause and stop 700 ms after the last activity's
        fun runActivity() {
            Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
            // One second of looper time covers the 700 ms delay, so pause and stop are reported
            // inside each run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }

        runActivity()
        monitor.start()
        runActivity()
        monitor.stop()
        runActivity()

        assertEquals(
            listOf(LifecycleEvent.ON_START, LifecycleEvent.ON_RESUME, LifecycleEvent.ON_PAUSE, LifecycleEvent.ON_STOP),
            events,
        )
    }
}
