package com.telnono.drivekit.bluetooth

import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.drivekit.bluetooth.multidriver.configuration.MultiDriverConfiguration
import com.telnono.drivekit.bluetooth.multidriver.model.ConnectionRequest
import com.telnono.drivekit.bluetooth.multidriver.model.MultiDriverErrors
import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import devices.TagDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MultiDriverTest {

    private val near = TagDevice("C0:FF:EE:00:01:01", major = 0x21, minor = 0x01)
    private val far = TagDevice("C0:FF:EE:00:01:02", major = 0x21, minor = 0x02)
    private val heard = LinkedBlockingQueue<Pair<String, ConnectionRequest>>()
    private val listener = object : MultidriverListener {
        override fun onMultidriverConnectionRequest(request: ConnectionRequest) = heard.put("request" to request)
        override fun onMultidriverConnectionRequestAccepted(request: ConnectionRequest) = heard.put("accepted" to request)
        override fun onMultidriverConnectionRequestDiscarded(request: ConnectionRequest) = heard.put("discarded" to request)
        override fun onMultidriverConnectionRequestProximityLost(request: ConnectionRequest) = heard.put("lost" to request)
    }
    private lateinit var tagScope: TagScope

    private fun device(tag: TagDevice) = DeviceInfo(deviceId = "${tag.major}${tag.minor}", type = DeviceType.TAG_B810, major = tag.major,
        minor = tag.minor, mac = tag.address, tagName = TagDevice.PROXIMITY_UUID, lastUpdate = 0L, firstDetection = 0L).apply { calibrated = true }

    /** A running manager while a trip may be starting, with both tags in radio range. */
    private fun running(unpairedTimeoutMillis: Long = 60_000L): MultiDriverManager {
        tagScope = TagScope(configuration = Configuration(multiDriverConfiguration = MultiDriverConfiguration(unpairedTimeoutMillis = unpairedTimeoutMillis)))
        TagRadio(near)
        TagRadio(far)
        tagScope.scope.get<TripDetector>().tripState.transitionTo(TripState.POSSIBLE_START, TripEvent.AUTOMOTIVE)
        return tagScope.scope.get<MultiDriverManager>().also {
            it.subscribe(listener) { task -> task.run() }
            it.start()
        }
    }

    private fun seen(vararg rssi: Pair<TagDevice, Int>) = (tagScope.scope.get<MultiDriverManager>() as com.telnono.drivekit.bluetooth.manager.BleManagerListener)
        .onBleManagerProximityInfoUpdated(rssi.map { (tag, level) -> ProximityInfo(device(tag), level, System.currentTimeMillis()) })

    private fun next(): Pair<String, ConnectionRequest> = heard.poll(10, TimeUnit.SECONDS) ?: error("nothing heard")

    private fun <T> await(block: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val results = LinkedBlockingQueue<Result<T>>()
        block { results.put(it) }
        return results.poll(10, TimeUnit.SECONDS) ?: error("no result")
    }

    @After
    fun tearDown() {
        if (::tagScope.isInitialized) tagScope.close()
    }

    @Test
    fun theNearestTagIsOfferedAndConnectedOnceAccepted() {
        val manager = running()

        seen(far to -85, near to -60)
        val (name, request) = next()

        assertEquals("request" to device(near), name to request.device)
        assertTrue(await { manager.requestConnection(request, it) }.isSuccess)
        assertEquals("accepted", next().first)
        repeat(100) { if (!manager.hasConnectedDevice()) Thread.sleep(50) }
        assertEquals(near.address, manager.connectedDevice?.macAddress)
    }

    @Test
    fun aDiscardedRequestTurnsTheAlgorithmOffAndLateOrStoppedAnswersFail() {
        val manager = running(unpairedTimeoutMillis = 300L)

        seen(near to -60)
        val offered = next().second
        assertTrue(await { manager.discardConnectionRequest(offered, it) }.isSuccess)
        assertEquals("discarded", next().first)
        assertFalse(manager.isAlgorithmEnabled)
        seen(near to -60)
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS))

        // an expired request can no longer be answered; a stopped manager answers none
        assertTrue(await { manager.requestConnection(offered.copy(requestedAt = 0L), it) }.exceptionOrNull() is MultiDriverErrors.Expired)
        manager.stop()
        assertTrue(await { manager.requestConnection(offered, it) }.exceptionOrNull() is MultiDriverErrors.NotRunning)
    }

    @Test
    fun anUnansweredRequestConnectsTheTagWhenItExpires() {
        val manager = running(unpairedTimeoutMillis = 300L)

        seen(near to -60)
        assertEquals("request", next().first)

        repeat(100) { if (!manager.hasConnectedDevice()) Thread.sleep(50) }
        assertEquals(near.address, tagScope.scope.get<BluetoothConnectionManager>().getConnectionsList().single().device.macAddress)
    }
}
