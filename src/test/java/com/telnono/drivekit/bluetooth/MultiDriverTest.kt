/*
 * Tests that the multi-driver manager, started inside a tag scope while a trip may be starting,
 * offers a connection request for a ranged beacon tag and then acts on the answer, on the discard,
 * or on expiry. Each test builds a running manager through running(), feeds simulated beacon
 * ranges through seen(), and reads the listener callbacks in arrival order from a blocking queue
 * through next(). Callbacks run on the thread that raises them, because the subscription executor
 * runs each task directly. tearDown closes the scope only when a test created one.
 */
package com.telnono.drivekit.bluetooth

import com.telnono.drivekit.bluetooth.connection.tag.BeaconIdCodec
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.drivekit.bluetooth.multidriver.configuration.MultiDriverConfiguration
import com.telnono.drivekit.bluetooth.multidriver.model.ConnectionRequest
import com.telnono.drivekit.bluetooth.multidriver.model.MultiDriverErrors
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.storage.repository.DeviceRepository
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
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MultiDriverTest {

    /**
     * All four tags share major 0x21 and differ only by minor. near, far and uncalibrated are
     * saved as paired, while unstored is never saved.
     */
    private val near = TagDevice("C0:FF:EE:00:01:01", major = 0x21, minor = 0x01)
    private val far = TagDevice("C0:FF:EE:00:01:02", major = 0x21, minor = 0x02)
    private val uncalibrated = TagDevice("C0:FF:EE:00:01:03", major = 0x21, minor = 0x03)
    private val unstored = TagDevice("C0:FF:EE:00:01:04", major = 0x21, minor = 0x04)
    private lateinit var radios: Map<TagDevice, TagRadio>
    /**
     * Each callback is recorded as its kind label paired with its request, so a test can check
     * both what happened and for which request.
     */
    private val heard = LinkedBlockingQueue<Pair<String, ConnectionRequest>>()
    private val listener = object : MultidriverListener {
        override fun onMultidriverConnectionRequest(request: ConnectionRequest) = heard.put("request" to request)
        override fun onMultidriverConnectionRequestAccepted(request: ConnectionRequest) = heard.put("accepted" to request)
        override fun onMultidriverConnectionRequestDiscarded(request: ConnectionRequest) = heard.put("discarded" to request)
        override fun onMultidriverConnectionRequestProximityLost(request: ConnectionRequest) = heard.put("lost" to request)
    }
    private lateinit var tagScope: TagScope

    /**
     * The same builder makes the stored records and the expected value in the first test, so
     * equality compares against exactly what was saved. calibrated is false only for uncalibrated,
     * and every record is paired.
     */
    private fun device(tag: TagDevice) = DeviceInfo(deviceId = BeaconIdCodec.encode(tag.major, tag.minor), type = DeviceType.TAG_B810, major = tag.major,
        minor = tag.minor, mac = tag.address, tagName = TagDevice.PROXIMITY_UUID, lastUpdate = 0L, firstDetection = 0L).apply { calibrated = tag != uncalibrated; paired = true }

    /** A running manager scanning while a trip may be starting, with every tag but [unstored] stored as paired. */
    private fun running(pairedTimeoutMillis: Long = 60_000L): MultiDriverManager {
        // Tests that need expiry pass 300 ms here. The 60 s default keeps the first test clear of
        // expiry.
        tagScope = TagScope(configuration = Configuration(multiDriverConfiguration = MultiDriverConfiguration(pairedTimeoutMillis = pairedTimeoutMillis)))
        // The saves run on a separate thread, and join waits for them, so all three devices are
        // stored before the manager starts.
        thread { listOf(near, far, uncalibrated).forEach { tagScope.scope.get<DeviceRepository>().saveDevice(device(it)) } }.join()
        // unstored gets a radio too, so seen() can range a tag that has no stored record.
        radios = listOf(near, far, uncalibrated, unstored).associateWith(::TagRadio)
        val tripDetector = tagScope.scope.get<TripDetector>()
        return tagScope.scope.get<MultiDriverManager>().also {
            // The executor runs each task at once on the calling thread.
            it.subscribe(listener) { task -> task.run() }
            it.start()
            // The trip state is set to POSSIBLE_START and then published, after start(), so the
            // running manager scans as a trip may start.
            tripDetector.tripState.transitionTo(TripState.POSSIBLE_START, TripEvent.AUTOMOTIVE)
            tripDetector.publishStateChange(TripState.POSSIBLE_START, TripEvent.AUTOMOTIVE)
        }
    }

    /** The beacon scan ranges the tags at these signal strengths. */
    private fun seen(vararg rssi: Pair<TagDevice, Int>) = tagScope.range(*rssi.map { (tag, level) -> radios.getValue(tag) to level }.toTypedArray())

    /**
     * Waits up to 10 s for the next callback and fails the test with "nothing heard" if none
     * comes.
     */
    private fun next(): Pair<String, ConnectionRequest> = heard.poll(10, TimeUnit.SECONDS) ?: error("nothing heard")

    @After
    fun tearDown() {
        // The guard covers a test that fails before running() assigns tagScope.
        if (::tagScope.isInitialized) tagScope.close()
    }

    @Test
    fun theNearestStoredCalibratedTagScannedIsOfferedAndConnectedOnceAccepted() {
        val manager = running()

        // uncalibrated at -50 and unstored at -40 are stronger than near at -60 but must be passed
        // over. far at -85 is weaker, so near is the one offered.
        seen(far to -85, near to -60, uncalibrated to -50, unstored to -40)
        val (name, request) = next()

        assertEquals("request" to device(near), name to request.device)
        assertTrue(request.device.paired)
        assertTrue(await { manager.requestConnection(request, it) }.isSuccess)
        assertEquals("accepted", next().first)
        // Polls up to 100 times at 50 ms intervals, about 5 s, until the manager reports a
        // connected device.
        repeat(100) { if (!manager.hasConnectedDevice()) Thread.sleep(50) }
        assertEquals(near.address, manager.connectedDevice?.macAddress)
    }

    @Test
    fun aDiscardedRequestTurnsTheAlgorithmOffAndLateOrStoppedAnswersFail() {
        val manager = running(pairedTimeoutMillis = 300L)

        seen(near to -60)
        val offered = next().second
        assertTrue(await { manager.discardConnectionRequest(offered, it) }.isSuccess)
        assertEquals("discarded", next().first)
        // Once the algorithm is off, ranging near again must raise no callback within 500 ms.
        assertFalse(manager.isAlgorithmEnabled)
        seen(near to -60)
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS))

        // an expired request can no longer be answered; a stopped manager answers none
        assertTrue(await { manager.requestConnection(offered.copy(requestedAt = 0L), it) }.exceptionOrNull() is MultiDriverErrors.Expired)
        manager.stop()
        // After stop(), even the original unexpired request fails with NotRunning.
        assertTrue(await { manager.requestConnection(offered, it) }.exceptionOrNull() is MultiDriverErrors.NotRunning)
    }

    @Test
    fun aRequestDiscardedAsItIsHeardConnectsNothingWhenItWouldHaveExpired() {
        val manager = running(pairedTimeoutMillis = 300L)
        // A second listener discards each request inside its own request callback, with a null
        // callback.
        manager.subscribe(object : MultidriverListener {
            override fun onMultidriverConnectionRequest(request: ConnectionRequest) = manager.discardConnectionRequest(request, null)
        }) { task -> task.run() }

        seen(near to -60)
        // The two callbacks are compared as a set, so their order is not checked.
        assertEquals(setOf("request", "discarded"), setOf(next().first, next().first))

        // Sleeps past the 300 ms timeout, then checks that neither established nor pending
        // connections exist.
        Thread.sleep(1_000)
        val connections = tagScope.scope.get<BluetoothConnectionManager>()
        assertTrue(connections.getConnectionsList().isEmpty() && connections.pendingDevices.isEmpty())
    }

    @Test
    fun anUnansweredRequestConnectsTheTagWhenItExpires() {
        val manager = running(pairedTimeoutMillis = 300L)

        seen(near to -60)
        assertEquals("request", next().first)

        // With no answer, the tag is connected once its 300 ms request expires. single() also
        // requires exactly one connection.
        repeat(100) { if (!manager.hasConnectedDevice()) Thread.sleep(50) }
        assertEquals(near.address, tagScope.scope.get<BluetoothConnectionManager>().getConnectionsList().single().device.macAddress)
    }
}
