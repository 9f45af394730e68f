/*
 * Tests uploads through the DriverMate service on the NGP network module. Each test registers,
 * clears the recorded requests and marks the service running. It then stores a trip with
 * NetworkTestBase, answers the public/events endpoint itself and runs a sync off the main thread.
 * The requests TestInterceptor recorded and the DAO state afterwards show which chunks went out,
 * which ids were kept and which failures reached the listeners.
 */
package com.telnono.drivekit.network

import com.telnono.drivekit.di.NgpNetworkModule
import com.telnono.drivekit.network.implementation.drivermate.DriverMateService
import com.telnono.drivekit.network.implementation.ngp.NgpClient
import com.telnono.drivekit.network.implementation.ngp.model.NgpConfiguration
import com.telnono.drivekit.network.model.NetworkConfiguration
import com.telnono.drivekit.network.model.NetworkSyncReason
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.octokit.common.now
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverMateServiceTest : NetworkTestBase() {

    override fun networkModules() = listOf(module { with(NgpNetworkModule) { defineModule() } })

    /**
     * Recorded requests to the events endpoint only, in sending order.
     */
    private val events get() = requests.filter { it.url.encodedPath.endsWith("public/events") }

    private fun registered(): DriverMateService {
        get<NgpClient>().setEnabled(true)
        val service = get<NetworkService>() as DriverMateService
        // Registration requests go to NgpMockApiInterceptor, and clearing requests afterwards
        // keeps them out of every count.
        offMain { service.register(NgpConfiguration(registrationUrl = "https://registration.invalid/", registrationCode = "ABC123")) }
        requests.clear()
        return service.also { it.state = NetworkState.RUNNING }
    }

    private fun DriverMateService.synchronizeNow() = offMain { synchronize(false, NetworkSyncReason.ONLINE_TRIP_FINISHED) }

    @Test
    fun tripIsSentInChunksOnceAndGetsItsRemoteId() {
        val service = registered()
        val start = now() - 3_600_000
        val tripId = storeTrip(start)
        // Every events call gets id 77, which becomes the trip's remote id; past 12 events the
        // service is stopped, so the test fails instead of hanging.
        answers["public/events"] = {
            // A sync re-sending the same chunk never ends by itself.
            if (events.size > 12) service.state = NetworkState.STOPPED
            respond(it, 200, """{"id":77}""")
        }

        service.synchronizeNow()
        // The status of the first trip in each events body, in sending order.
        val firstSync = events.map { it.json().getJSONArray("trips").getJSONObject(0).getString("status") }
        service.synchronizeNow()

        // One trip goes out as five chunks, opened by START and closed by END; the second sync
        // sends nothing, so the event count is unchanged.
        assertEquals(listOf("START", "UPD", "UPD", "UPD", "END"), firstSync)
        assertEquals(firstSync.size, events.size)
        // Locations, events, crashes and distractions all end up sent.
        assertEquals(listOf(0, 0, 0, 0), unsentCounts(tripId))
        val trip = offMain { get<TripDao>().getTrip(tripId)!! }
        assertEquals(listOf(77L, start + 60_000, EntityState.SENT), listOf(trip.remoteId, trip.endTime, trip.state))
    }

    @Test
    fun refusedTokensAndMissingSettingsAreReported() {
        val service = registered()
        storeTrip(now() - 3_600_000)
        val reported = mutableListOf<String>()
        service.subscribe(object : NetworkServiceListener {
            override fun onNetworkServiceUnauthorized(cause: Throwable) { reported += "unauthorized" }
            override fun onNetworkServiceConfigurationInvalidated(newConfiguration: NetworkConfiguration) { reported += "invalidated" }
        }, Runnable::run)

        // Refused once: a new token is fetched and the upload repeated.
        var refused = 1
        // Post-decrement: the first upload sees 1 and gets 401, and every later one sees 0 and
        // gets 200.
        answers["public/events"] = { respond(it, if (refused-- > 0) 401 else 200) }
        service.synchronizeNow()
        // A single token request is made; no report follows, since the repeated upload succeeds.
        assertEquals(1, requests.count { it.url.encodedPath.contains("cumulocity-auth") })
        assertTrue(offMain { get<TripDao>().getUnsentTrips() }.isEmpty())

        // Forbidden even with a new token.
        storeTrip(now() - 1_800_000)
        answers["public/events"] = { respond(it, 403) }
        service.synchronizeNow()

        // No authorization URL to renew the expired token with.
        service.networkConfiguration.authorizationUrl = null
        service.networkConfiguration.token = "eyJhbGciOiJub25lIn0.eyJleHAiOjEwMDB9."
        service.synchronizeNow()

        // The 403 gives the unauthorized report and the missing authorization URL the invalidated
        // one, while the second trip stays unsent.
        assertEquals(listOf("unauthorized", "invalidated"), reported)
        assertEquals(1, offMain { get<TripDao>().getUnsentTrips() }.size)
    }
}
