/*
 * Checks GattManager's queue against a simulated tag: a read the tag never answers fails with a
 * timeout, and the next queued read still completes. connect wires Android's connectGatt through
 * PlatformGattCallback into a GattCallbackDispatcher. The dispatcher's callback attaches the
 * manager once the link is established, so operations are queued only on a live connection.
 */
package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothDevice
import com.telnono.drivekit.bluetooth.connection.b810.interactors.BatteryLevelInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.FirmwareVersionInteractor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.model.DeviceError
import com.telnono.octokit.common.Version
import devices.TagDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TagGattTest {

    private val tag = TagDevice("C0:FF:EE:00:00:01", major = 0x12, minor = 0x34, batteryLevel = 27)

    /** A GattManager on a GATT link to [tag], as a connection sets it up. */
    private fun connect(radio: TagRadio = TagRadio(tag), timeoutMillis: Long = GattManager.OPERATION_TIMEOUT_MILLIS): GattManager {
        val dispatcher = GattCallbackDispatcher()
        // The timeout sets how long an unanswered operation holds the queue; the test passes 300
        // ms instead of the default.
        val manager = GattManager(dispatcher, timeoutMillis) { }
        val established = CountDownLatch(1)
        dispatcher.addCallback(object : GattCallback() {
            override fun onConnectionEstablished(gatt: GattConnection) {
                manager.attach(gatt)
                established.countDown()
            }
        })
        radio.device.connectGatt(radio.context, false, PlatformGattCallback(dispatcher), BluetoothDevice.TRANSPORT_LE)
        // Fails the test if the link is not up within 5 s.
        assertTrue(established.await(5, TimeUnit.SECONDS))
        return manager
    }

    @Test
    fun anOperationTheTagLeavesUnansweredTimesOutAndTheQueueGoesOn() {
        val battery = ServiceDefinitions.BatteryService.Characteristic.BatteryLevel().uuid
        // Muting the battery-level characteristic leaves its read unanswered.
        val manager = connect(TagRadio(tag, mute = setOf(battery)), timeoutMillis = 300)

        val failure = await { BatteryLevelInteractor(manager).read(callback = it) }.exceptionOrNull()
        assertTrue("$failure", failure is DeviceError.TimeoutError)
        // Firmware is read after the timed-out battery read, showing the queue moved on; 2.15.0 is
        // the version a TagDevice built without a firmware version reports.
        assertEquals(Version("2.15.0"), await { FirmwareVersionInteractor(manager).read(callback = it) }.getOrThrow())
    }
}
