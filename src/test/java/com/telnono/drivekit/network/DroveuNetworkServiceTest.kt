/*
 * Tests the Droveu network service on its own module. DroveuClient is built on a TestInterceptor
 * with nothing behind it, so every request must be answered from answers. activated stores a
 * device, applies a configuration and marks the service running. The tests then sync a stored trip
 * and check request paths, headers and bodies, unsent counts and listener reports. The last test
 * runs the crash mapper directly on stored locations.
 */
package com.telnono.drivekit.network

import com.telnono.drivekit.di.DroveuNetworkModule
import com.telnono.drivekit.network.implementation.droveu.DroveuClient
import com.telnono.drivekit.network.implementation.droveu.DroveuNetworkService
import com.telnono.drivekit.network.implementation.droveu.model.DroveuConfiguration
import com.telnono.drivekit.network.implementation.droveu.model.DroveuModelMapper
import com.telnono.drivekit.network.model.NetworkSyncReason
import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.storage.dao.CrashDao
import com.telnono.drivekit.storage.dao.DeviceDao
import com.telnono.drivekit.storage.dao.DistractionDao
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.entities.DeviceEntity
import com.telnono.drivekit.storage.entities.DeviceEntityType
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.octokit.common.now
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DroveuNetworkServiceTest : NetworkTestBase() {

    override fun networkModules() = listOf(
        module { with(DroveuNetworkModule) { defineModule() } },
        // The Droveu backend is answered in-process by the test interceptor.
        module { scope<DriveKit> { scoped { DroveuClient(TestInterceptor(null)) } } },
    )

    private fun activated(): DroveuNetworkService {
        // The empty key matches every path: trips/start returns trip id 901, and everything else
        // gets an empty 200.
        answers[""] = { respond(it, 200, if (it.url.encodedPath.endsWith("trips/start")) """{"tripId":901}""" else "") }
        // One known device; its 7 reappears as major in the profile/devices request.
        offMain { get<DeviceDao>().insert(DeviceEntity("T1", DeviceEntityType.TAG_B810, 7, 9, "AA:T1", null, firstSeen = 1L, lastSeen = 2L)) }
        val service = get<NetworkService>() as DroveuNetworkService
        val latch = CountDownLatch(1)
        var result: Result<Unit>? = null
        // The callback may run on another thread, so the latch waits up to 10 s, and the result
        // must be a success.
        service.updateConfiguration(
            DroveuConfiguration("wings2", "https://droveu.invalid", "api/v1", instanceId = "user-1", password = "secret")
        ) { result = it; latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertTrue(result!!.isSuccess)
        return service.also { it.state = NetworkState.RUNNING }
    }

    @Test
    fun profileAndTripAreSentToDroveu() {
        val service = activated()
        val tripId = storeTrip(now() - 3_600_000)
        // The distraction's own remote id becomes part of its upload path.
        val distractionId = offMain { get<DistractionDao>().findAllByTripId(tripId).single().remoteId }

        offMain { service.synchronize(false, NetworkSyncReason.ONLINE_TRIP_FINISHED) }

        // One sync sends the profile and devices first, opens the trip, uploads its parts under
        // the returned id 901, then closes it. The /api/v1/ prefix comes from the configured base
        // path.
        assertEquals(
            listOf("profile", "profile/devices", "trips/start", "trips/901/points", "trips/901/events", "trips/901/crashes",
                "trips/901/distractions/$distractionId", "trips/901/stop"),
            requests.map { it.url.encodedPath.removePrefix("/api/v1/") }
        )
        // Every request carries Basic credentials and the configured app name.
        assertTrue(requests.all { it.header("Authorization")!!.startsWith("Basic ") && it.header("App-Name") == "wings2" })
        assertEquals(7, requests[1].json().getInt("major"))
        assertEquals("FINISHED", requests.last().json().getString("state"))
        assertEquals(listOf(0, 0, 0, 0), unsentCounts(tripId))
        val trip = offMain { get<TripDao>().getTrip(tripId)!! }
        assertEquals(901L to EntityState.SENT, trip.remoteId to trip.state)
    }

    @Test
    fun refusedCredentialsAreReportedAndLeaveDataUnsent() {
        val service = activated()
        val tripId = storeTrip(now() - 3_600_000)
        // Same empty key, so every request now fails with 401 and this error body.
        answers[""] = { respond(it, 401, """{"errorCode":"AUTH","message":"bad credentials"}""") }
        val unauthorized = mutableListOf<String?>()
        service.subscribe(object : NetworkServiceListener {
            override fun onNetworkServiceUnauthorized(cause: Throwable) { unauthorized += cause.cause?.message }
        }, Runnable::run)

        offMain { service.synchronize(false, NetworkSyncReason.ONLINE_TRIP_FINISHED) }

        // The listener is told once, with a throwable whose cause carries the message from the
        // error body.
        assertEquals(listOf("bad credentials"), unauthorized)
        // Nothing of the trip is marked sent: 2 locations, 1 event, 1 crash and 1 distraction
        // remain, as storeTrip made them.
        assertEquals(listOf(2, 1, 1, 1), unsentCounts(tripId))
    }

    @Test
    fun crashIsSentWithTheLocationsAroundIt() {
        // Works on the mapper and DAOs alone; the service is never activated.
        val tripId = storeTrip(now() - 3_600_000)
        val start = now() - 7_200_000
        val crash = offMain {
            // Inserts 100 locations one second apart, an hour before the trip itself, and moves
            // the crash to the 50th second of that run.
            get<LocationDao>().insertAll((0 until 100).map { location(tripId, start + it * 1_000L) })
            get<CrashDao>().findByTripId(tripId).single().also { it.timestamp = start + 50_000 }
        }
        val around = offMain {
            // The location at the crash time is the centre; 34 and 32 neighbours plus the centre
            // make 67 points.
            get<LocationDao>().findAround(get<LocationDao>().findClosest(crash.timestamp, tripId)!!.id!!, 34, 32)
        }

        val points = get<DroveuModelMapper>().toCrash(crash, around).tripPoints!!

        assertEquals(67, points.size)
        // Only the point stamped with the crash time is flagged as the accident.
        assertEquals(listOf(crash.timestamp), points.filter { it.isAccident }.map { it.timestamp })
        // Takes the last 14 bytes of the decoded accelerometer buffer, whose crash was stored with
        // 28 zero bytes, and reads its first two as a big-endian unsigned value.
        val trailer = android.util.Base64.decode(get<DroveuModelMapper>().toCrash(crash, around).accelerometerBuffer, 0).takeLast(14)
        assertEquals(601, (trailer[0].toInt() and 0xff shl 8) or (trailer[1].toInt() and 0xff))
    }
}
