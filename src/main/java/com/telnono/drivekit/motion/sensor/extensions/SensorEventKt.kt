/*
 * Converts SensorEvent nanosecond timestamps into milliseconds.
 */
package com.telnono.drivekit.motion.sensor.extensions

import android.hardware.SensorEvent
import android.os.SystemClock
import com.telnono.octokit.common.now
import java.util.concurrent.TimeUnit

/**
 * Subtracts uptime from now() to get the boot instant, then adds the event time, e.g. 1,000,000 −
 * 600,000 + 550,000 = 950,000 ms.
 */
val SensorEvent.wallClockMillis: Long get() {
    val wallClockEpochMillis = now() - SystemClock.elapsedRealtime()
    val elapsedMillis = TimeUnit.NANOSECONDS.toMillis(this.timestamp)

    return wallClockEpochMillis + elapsedMillis
}

/**
 * Keeps the event's own time base, with no wall-clock offset.
 */
val SensorEvent.eventMillis: Long get() {
    return TimeUnit.NANOSECONDS.toMillis(this.timestamp)
}
