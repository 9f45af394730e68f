/*
 * Checks small model rules shared across the SDK. They cover mapping activity codes from Play
 * Services' DetectedActivity and from the numeric codes fromHms takes, and picking an auto-start
 * brand from a list of names. They also cut a crash buffer into acceleration samples with a peak
 * impact, and round-trip Location through a plain Moshi adapter. It runs as a plain JUnit test,
 * and each test builds its input inline.
 */
package com.telnono.drivekit.model

import com.google.android.gms.location.DetectedActivity
import com.squareup.moshi.Moshi
import com.telnono.drivekit.devicestate.model.AutoStartBrand
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashSampleExtractor
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.motion.activity.model.ActivityType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SharedModelRulesTest {

    @Test
    fun activityTypesMapFromBothPlatforms() {
        assertEquals(ActivityType.AUTOMOTIVE, ActivityType.fromGms(DetectedActivity.IN_VEHICLE))
        assertEquals(ActivityType.WALKING, ActivityType.fromGms(DetectedActivity.ON_FOOT))
        assertEquals(ActivityType.STATIONARY, ActivityType.fromGms(DetectedActivity.STILL))
        // A Play Services type with no SDK counterpart maps to null rather than to a default;
        // fromHms does the same for 105.
        assertNull(ActivityType.fromGms(DetectedActivity.TILTING))
        assertEquals(ActivityType.AUTOMOTIVE, ActivityType.fromHms(100))
        assertEquals(ActivityType.RUNNING, ActivityType.fromHms(108))
        assertNull(ActivityType.fromHms(105))
    }

    @Test
    fun brandIsTakenFromTheFirstNameThatNamesAMaker() {
        // Redmi phones report Xiaomi as manufacturer: the brand, given first, wins
        assertEquals(AutoStartBrand.REDMI, AutoStartBrand.fromBrandNames(listOf("redmi", "xiaomi", "redmi/x/y:13")))
        // The empty and unknown entries are passed over, and a maker name at the head of a
        // slash-separated string still counts.
        assertEquals(AutoStartBrand.SAMSUNG, AutoStartBrand.fromBrandNames(listOf("", "unknown", "samsung/beyond1:12/user")))
        // A maker name inside another word does not count
        assertEquals(AutoStartBrand.GENERIC, AutoStartBrand.fromBrandNames(listOf("lenovo", "zteam")))
    }

    @Test
    fun crashBufferSkipsChunkIdsAndGivesPeakImpact() {
        // Two 14-byte chunks, each a 2-byte id and six 2-byte values, plus 5 trailing bytes, too
        // few for another chunk; everything is written little-endian.
        val buffer = ByteBuffer.allocate(2 * 14 + 5).order(ByteOrder.LITTLE_ENDIAN)
        listOf(1, 2).forEach { id ->
            buffer.putShort(id.toShort())
            buffer.putShort((100 * id).toShort()).putShort(0).putShort(-1000)
            buffer.putShort(300).putShort(-400).putShort(0)
        }
        val crash = CrashEvent(type = CrashType.NORMAL, buffer = buffer.array(), timestamp = 0)

        val samples = CrashSampleExtractor.extractSamples(crash)

        // Each chunk yields two samples with its id dropped, so 2 chunks give 4 and the leftover
        // bytes none. samples[2] is the first sample of chunk 2, (200, 0, -1000).
        assertEquals(4, samples.size)
        assertEquals(AccelerationSample(200.0, 0.0, -1000.0), samples[2])
        // Impact is the largest vector length among the samples: sqrt(200² + 1000²) ≈ 1019.8 beats
        // 1005.0 for chunk 1 and 500 for (300, -400, 0).
        assertEquals(1019.8, crash.impact, 0.1)
    }

    @Test
    fun locationGoesThroughPlainMoshi() {
        val adapter = Moshi.Builder().build().adapter(Location::class.java)
        val location = Location(48.1, 11.5, 520.0, horizontalAccuracy = 4f, speed = 13.5f, systemUptime = 77, timestamp = 1_700_000_000_000)

        val json = adapter.toJson(location)

        assertEquals(location, adapter.fromJson(json))
        // JSON without a bearing still parses, and bearing then falls back to -1.
        assertEquals(-1f, adapter.fromJson("""{"latitude":1,"longitude":2,"altitude":3,"systemUptime":4,"timestamp":5}""")!!.bearing)
    }
}
