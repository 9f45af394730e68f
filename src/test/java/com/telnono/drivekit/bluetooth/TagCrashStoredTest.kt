/*
 * Checks that a crash a tag sends during a manual trip is saved by CrashRepository under that
 * trip's id, with the crash time the tag reports. The detector starts in assisted mode with manual
 * trip detection, and the trip is started by hand. A calibrated tag device is then connected
 * through BluetoothConnectionManager, and only after that is the crash memory pushed.
 */
package com.telnono.drivekit.bluetooth

import android.Manifest
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.trip.TripDetectorTestBase
import com.telnono.drivekit.trip.model.TripDetectionMode
import devices.TagDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A tag's crash, downloaded during a trip, stored by the trip detector with the trip and the tag.
 */
class TagCrashStoredTest : TripDetectorTestBase() {

    private val tag = TagDevice("C0:FF:EE:00:02:01", major = 0x31, minor = 0x01)

    @Test
    fun aCrashDownloadedDuringATripIsStoredWithIt() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        startDetector {
            it.setConfiguration(it.getConfiguration().copy(mode = ConfigurationMode.ASSISTED, tripDetectionMode = TripDetectionMode.MANUAL))
        }
        offMain { detector.startManualTrip() }
        val trip = detector.ongoingTrip!!

        TagRadio(tag)
        val device = DeviceInfo(deviceId = "3101", type = DeviceType.TAG_B810, major = tag.major, minor = tag.minor, mac = tag.address,
            tagName = TagDevice.PROXIMITY_UUID, lastUpdate = 0L, firstDetection = 0L).apply { calibrated = true }
        val connected = LinkedBlockingQueue<Result<Unit>>()
        // The callback's Result is handed over through a queue so the test can wait up to 10 s for
        // it.
        scope.get<BluetoothConnectionManager>().connect(device) { connected.put(it) }
        assertEquals(true, connected.poll(10, TimeUnit.SECONDS)?.isSuccess)
        // Up to 100 checks, 20 ms apart, until crash-buffer notifications are on, so the crash
        // sent below has a subscriber.
        repeat(100) { if (!tag.isNotifying(ServiceDefinitions.MemoryService.Characteristic.CrashBufferData().uuid)) Thread.sleep(20) }

        // a crash a second into the trip, by the trip's own clock
        val seconds = (trip.startTime / 1000 + 1).toInt()
        // 600 zeroed 12-byte chunks, then one whose first four bytes hold seconds little-endian;
        // with a trip start of 1_700_000_000_500 ms, seconds is 1_700_000_001 and the expected
        // timestamp 1_700_000_001_000.
        tag.crash(List(600) { ByteArray(12) } + listOf(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(seconds).array()))

        var stored = emptyList<com.telnono.drivekit.eventdetector.model.CrashEvent>()
        // Storing may lag the download, so the repository is queried up to 100 times, 50 ms apart,
        // and only while nothing has been found yet.
        repeat(100) { if (stored.isEmpty()) { Thread.sleep(50); settle(); stored = offMain { scope.get<CrashRepository>().findCrashesForTrip(trip.id!!) } } }
        assertEquals(listOf(CrashType.NORMAL to seconds * 1000L), stored.map { it.type to it.timestamp })
    }
}
