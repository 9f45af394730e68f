package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothDevice
import com.telnono.drivekit.bluetooth.connection.b810.interactors.AccelerometerDataInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.BatteryLevelInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.CurrentSpeedInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.EventBufferInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.FirmwareVersionInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.HardwareVersionInteractor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.model.DeviceError
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.octokit.common.Version
import devices.TagDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TagGattTest {

    private val tag = TagDevice("C0:FF:EE:00:00:01", major = 0x12, minor = 0x34, batteryLevel = 27)

    /** A GattManager on a GATT link to [tag], as a connection sets it up. */
    private fun connect(radio: TagRadio = TagRadio(tag), timeoutMillis: Long = GattManager.OPERATION_TIMEOUT_MILLIS): GattManager {
        val dispatcher = GattCallbackDispatcher()
        val manager = GattManager(dispatcher, timeoutMillis) { }
        val established = CountDownLatch(1)
        dispatcher.addCallback(object : GattCallback() {
            override fun onConnectionEstablished(gatt: GattConnection) {
                manager.attach(gatt)
                established.countDown()
            }
        })
        radio.device.connectGatt(radio.context, false, PlatformGattCallback(dispatcher), BluetoothDevice.TRANSPORT_LE)
        assertTrue(established.await(5, TimeUnit.SECONDS))
        return manager
    }

    private fun <T> await(block: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val results = LinkedBlockingQueue<Result<T>>()
        block { results.put(it) }
        return results.poll(5, TimeUnit.SECONDS) ?: error("no result")
    }

    @Test
    fun batteryFirmwareAndHardwareAreReadFromTheTag() {
        val manager = connect()

        assertEquals(27, await { BatteryLevelInteractor(manager).read(callback = it) }.getOrThrow())
        assertEquals(Version("2.15.0"), await { FirmwareVersionInteractor(manager).read(callback = it) }.getOrThrow())
        assertEquals(Version("1.0.0"), await { HardwareVersionInteractor(manager).read(callback = it) }.getOrThrow())
    }

    @Test
    fun accelerometerSamplesAndBufferedEventsAreHeardOnceNotifying() {
        val manager = connect()
        val samples = LinkedBlockingQueue<AccelerationSample>()
        val accelerometer = AccelerometerDataInteractor(manager)
        accelerometer.onResult { result -> result.onSuccess(samples::put) }
        val events = EventBufferInteractor(manager)
        val received = LinkedBlockingQueue<Pair<EventType, Long>>()
        events.onResult { result -> result.getOrNull()?.let { received.put(it.type to it.timestamp) } }

        tag.sendSample(1, 2, 3)
        assertTrue(await { accelerometer.setNotifying(true, callback = it) }.isSuccess)
        assertTrue(await { events.setNotifying(true, callback = it) }.isSuccess)
        tag.sendSample(-120, 40, 990)
        tag.sendEvent(type = 0x02, timestampSeconds = 1_700_000_000L)

        assertEquals(AccelerationSample(-120.0, 40.0, 990.0), samples.poll(5, TimeUnit.SECONDS))
        assertEquals(EventType.BRAKING to 1_700_000_000_000L, received.poll(5, TimeUnit.SECONDS))
        assertTrue("sent before notifying", samples.isEmpty())
    }

    @Test
    fun speedIsWrittenWithoutResponse() {
        val manager = connect()

        assertTrue(await { CurrentSpeedInteractor(manager).writeWithoutResponse(54.toUShort(), callback = it) }.isSuccess)
        assertEquals(listOf(54), tag.speedsWritten)
    }

    @Test
    fun anOperationTheTagLeavesUnansweredTimesOutAndTheQueueGoesOn() {
        val battery = ServiceDefinitions.BatteryService.Characteristic.BatteryLevel().uuid
        val manager = connect(TagRadio(tag, mute = setOf(battery)), timeoutMillis = 300)

        val failure = await { BatteryLevelInteractor(manager).read(callback = it) }.exceptionOrNull()
        assertTrue("$failure", failure is DeviceError.TimeoutError)
        assertEquals(Version("2.15.0"), await { FirmwareVersionInteractor(manager).read(callback = it) }.getOrThrow())
    }
}
