/*
 * Tests the periodic jobs that run within an NGP sync: the heartbeat written to the local log, the
 * NTP clock check against NetworkTestBase's loopback server, and the removal of old sent data.
 * Each test clears the log table before and after, marks the service running and syncs off the
 * main thread. It then reads results from the log rows, which are polled for, from the DAOs, or
 * from the service's next-due times.
 */
package com.telnono.drivekit.network

import android.net.ConnectivityManager
import android.os.PowerManager
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.common.NetworkSyncManager
import com.telnono.drivekit.network.implementation.ngp.NgpNetworkService
import com.telnono.drivekit.network.implementation.ngp.model.NgpConfiguration
import com.telnono.drivekit.network.model.NetworkSyncReason
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.DISTANT_PAST
import com.telnono.rorschach.storage.RorschachDatabase
import com.telnono.rorschach.storage.model.LogEntity
import com.telnono.rorschach.storage.model.LogSeverity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkSyncManagerTest : NetworkTestBase() {

    private val context get() = RuntimeEnvironment.getApplication()
    private val service get() = get<NetworkService>() as NgpNetworkService
    private val logs get() = RorschachDatabase.getInstance(context).logDao

    @Before
    fun localLog() {
        Log.setContext(context)
        offMain { logs.deleteAll() }
    }

    @After
    fun clearLocalLog() = offMain { logs.deleteAll() }

    /**
     * Marks the service running before every sync, since a test may call it more than once.
     */
    private fun synchronize() {
        service.state = NetworkState.RUNNING
        offMain { service.synchronize(true, NetworkSyncReason.APP_BECAME_ACTIVE) }
    }

    /** Lines are stored on the logger's own thread. */
    private fun localLines(tag: LogTag, count: Int): List<LogEntity> {
        repeat(100) {
            val lines = offMain { logs.queryFiltered() }.filter { it.facility == tag.name }
            if (lines.size >= count) return lines
            Thread.sleep(20)
        }
        return emptyList()
    }

    @Test
    fun heartbeatIsLoggedLocallyOncePerInterval() {
        service.setConfiguration(NgpConfiguration(instanceId = "voucher-1"))
        // Power saving is on and the default network inactive, as the heartbeat then reports.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)

        // Two syncs in a row are expected to leave one HEARTBEAT line.
        synchronize()
        synchronize()

        val line = localLines(LogTag.HEARTBEAT, 1).single()
        assertTrue(line.shortMessage, line.shortMessage.startsWith("Heartbeat from voucher-1"))
        val heartbeat = JSONObject(line.fullMessage!!)
        val device = heartbeat.getJSONObject("deviceInformation")
        assertEquals(false, device.getBoolean("isConnectedToInternet"))
        // The battery proxy's 64 is reported as the fraction 0.64.
        assertEquals("0.64", device.getString("batteryLevel"))
        assertEquals("accelerometer", device.getJSONArray("motionSamplingFrequencies").getJSONObject(0).getString("sensor"))
        assertEquals("S1", heartbeat.getJSONArray("bleDevices").getJSONObject(0).getString("serial"))
        // The next heartbeat is due roughly a day after this one.
        assertTrue(service.syncHeartbeatOnRorschachTimeout > now() + TimeUnit.HOURS.toMillis(23))
    }

    @Test
    fun ntpCheckComparesTheClockWithALocalServer() {
        // A server clock 10 minutes ahead gives the ERROR line. With no offset and the timeout
        // reset so the check runs again, the second sync gives a DEBUG line.
        ntpOffset = TimeUnit.MINUTES.toMillis(10)
        synchronize()
        ntpOffset = 0
        service.syncNtpTimeout = Long.DISTANT_PAST
        synchronize()

        val lines = localLines(LogTag.NTP, 2)
        assertEquals(listOf(LogSeverity.ERROR, LogSeverity.DEBUG), lines.map { it.severity })
        assertTrue(lines[0].shortMessage.startsWith("NTP time out of sync"))
        // The hosts asked for are among the servers the manager names, though the test client
        // sends each query to the loopback server.
        assertTrue(NetworkSyncManager.ntpServers.containsAll(ntpHosts))
        assertTrue(service.syncNtpTimeout > now() + TimeUnit.HOURS.toMillis(11))
    }

    @Test
    fun storageCleanUpDropsSentDataOlderThanTheRetention() {
        val day = TimeUnit.DAYS.toMillis(1)
        // Both trips are marked sent; only the one 40 days old is expected to go, so the retention
        // lies between 2 and 40 days.
        val old = storeTrip(now() - 40 * day)
        val recent = storeTrip(now() - 2 * day)
        markSent(old)
        markSent(recent)

        synchronize()

        assertNull(offMain { get<TripDao>().getTrip(old) })
        assertEquals(0, offMain { get<LocationDao>().findByTripId(old) }.size)
        assertNotNull(offMain { get<TripDao>().getTrip(recent) })
        assertEquals(2, offMain { get<LocationDao>().findByTripId(recent) }.size)
    }
}
