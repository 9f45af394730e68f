/*
 * Exercises the NGP network service against a mocked API under Robolectric, checking both what it
 * saves and the HTTP requests it sends. Each test takes the service from the dependency scope.
 * Most first go through registered(), so their assertions see only the requests made after
 * registration. Callback-style calls are made blocking by await, and blocking service calls and
 * database reads are wrapped in offMain. Entries put in answers, keyed by a path, supply the
 * replies for that path, which is how tests force refusals, commands and errors.
 */
package com.telnono.drivekit.network

import android.content.SharedPreferences
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.network.common.ResponseException
import com.telnono.drivekit.network.implementation.ngp.NgpClient
import com.telnono.drivekit.network.implementation.ngp.NgpMockApiInterceptor
import com.telnono.drivekit.network.implementation.ngp.NgpNetworkService
import com.telnono.drivekit.network.implementation.ngp.model.NgpConfiguration
import com.telnono.drivekit.network.implementation.ngp.model.NgpEventMapper
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.network.model.NetworkConfigurationState
import com.telnono.drivekit.network.model.NetworkSyncReason
import com.telnono.drivekit.storage.dao.DeviceDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.entities.DeviceEntity
import com.telnono.drivekit.storage.entities.DeviceEntityType
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.octokit.common.JwtTokenDecoder
import com.telnono.octokit.common.now
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NgpNetworkServiceTest : NetworkTestBase() {

    /**
     * Looked up on every access rather than held, and cast to the NGP implementation, so any other
     * NetworkService bound in the scope fails here with a ClassCastException.
     */
    private val service get() = get<NetworkService>() as NgpNetworkService

    /**
     * Turns a callback API into a blocking call: the callback stores the result and releases the
     * latch. The test fails if no result arrives within 10 seconds, so the !! on return only runs
     * once a result was set.
     */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        call { result = it; latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return result!!
    }

    /**
     * The registration code becomes the last segment of the first request path,
     * registrationCode/ABC123, as the first test checks.
     */
    private fun registration() = NgpConfiguration(
        registrationUrl = "https://registration.invalid/", registrationCode = "ABC123", instanceId = "voucher-1"
    )

    /**
     * Sets a service up for the sync tests: the client is enabled and registration done. The
     * registration traffic is then cleared from requests so later assertions count only their own
     * calls, and the state is set straight to RUNNING.
     */
    private fun registered(): NgpNetworkService {
        get<NgpClient>().setEnabled(true)
        offMain { service.register(registration()) }
        requests.clear()
        return service.also { it.state = NetworkState.RUNNING }
    }

    @Test
    fun registrationWithCodeIsAuthorizedAndActivated() {
        get<NgpClient>().setEnabled(true)
        val result = await { service.updateConfiguration(registration(), it) }

        // The failure's stack trace is the assertion message, so a failed registration shows its
        // cause.
        assertTrue(result.exceptionOrNull()?.stackTraceToString(), result.isSuccess)
        val saved = offMain { NgpConfiguration.load() }
        assertEquals(NetworkConfigurationState.AUTHORIZED, saved.state)
        assertTrue(saved.activated)
        assertEquals("8000572452", saved.deviceId)
        assertEquals(NgpMockApiInterceptor.MOCK_API_URL, saved.baseUrl)
        assertFalse(JwtTokenDecoder().decode(saved.token!!).isExpired)
        // Only the last two path segments of each request are compared. The order is code
        // exchange, then authentication for the mock device id, then the events call that carries
        // the activation.
        assertEquals(
            listOf("registrationCode/ABC123", "auth/8000572452", "public/events"),
            requests.map { it.url.encodedPath.split('/').takeLast(2).joinToString("/") }
        )
        // The first activation in the final request must report COMPLETE.
        val activation = requests.last().json().getJSONArray("activations").getJSONObject(0)
        assertEquals("COMPLETE", activation.getString("status"))
    }

    @Test
    fun tripDataIsSentAsNgpEventsAndMarkedSent() {
        val service = registered()
        // The stored trip starts an hour ago, 3_600_000 ms before now.
        val tripId = storeTrip(now() - 3_600_000)

        offMain { service.synchronize(false, NetworkSyncReason.ONLINE_TRIP_FINISHED) }

        // All four unsent counts of the trip drop to zero once the events call succeeds, and the
        // trip itself becomes SENT.
        assertEquals(listOf(0, 0, 0, 0), unsentCounts(tripId))
        assertEquals(EntityState.SENT, offMain { get<TripDao>().getTrip(tripId)!!.state })
        // The last events request holds the trip: complete, with two measurements and its events
        // in the order DIST_EVENT, CRASH, ACC.
        val trip = requests.last { it.url.encodedPath.endsWith("events") }.json().getJSONArray("trips").getJSONObject(0)
        assertEquals("COMPLETE", trip.getString("status"))
        assertEquals(2, trip.getJSONArray("measurements").length())
        val events = trip.getJSONArray("events")
        assertEquals(listOf("DIST_EVENT", "CRASH", "ACC"), (0 until events.length()).map { events.getJSONObject(it).getString("type") })
    }

    @Test
    fun commandsAreRunAndTheirResultsSent() {
        val service = registered()
        // The mock answers the command poll with two commands: a configuration update whose value
        // arrives as the string "50", and REBOOT.
        answers["commands/8000572452"] = {
            respond(it, 200, """{"commands":[{"id":"op-1","name":"UPDATE_CONFIGURATION","parameters":{"syncMaxEvents":"50"}},{"id":"op-2","name":"REBOOT"}]}""")
        }

        // refreshConfiguration still succeeds although one of the commands is unsupported.
        assertTrue(await { service.refreshConfiguration(it) }.isSuccess)

        assertEquals(50, get<ConfigurationManager>().getRemoteConfiguration().syncMaxEvents)
        // Each command result goes out in its own events request, so the first event of each such
        // request is one result, in command order.
        val results = requests.filter { it.url.encodedPath.endsWith("events") }.map { it.json().getJSONArray("events").getJSONObject(0) }
        // op-1 is applied and reported COMPLETE; op-2 is reported KO with the error text checked
        // below rather than failing the refresh.
        assertEquals(listOf("op-1" to "COMPLETE", "op-2" to "KO"), results.map { it.getJSONObject("context").getString("operationId") to it.getString("status") })
        assertEquals("Unsupported command 'REBOOT'", results[1].getJSONObject("context").getString("error"))
    }

    @Test
    fun userTagsMarkThePrimaryTag() {
        val service = registered()
        offMain {
            listOf("T1", "T2").forEach {
                // Two tags, with T1 stored as primary and T2 not.
                get<DeviceDao>().insert(DeviceEntity(it, DeviceEntityType.TAG_B810, 1, 2, "AA:$it", null, primary = it == "T1", firstSeen = 1L, lastSeen = 2L))
            }
        }
        // Makes the mock API return T2 as the user's device; commit writes synchronously, so the
        // value is in place before the sync.
        DriveKitDependencies.scope().get<SharedPreferences>(DriveKitDependencies.PLAIN_QUALIFIER).edit().putString(NgpMockApiInterceptor.MOCK_DEVICE_ID_KEY, "T2").commit()
        val synchronized = mutableListOf<String>()
        // Runnable::run as the executor runs the callback inline on the thread that fires it, with
        // no hand-off.
        service.subscribe(object : NetworkServiceListener {
            override fun onNetworkServiceUserDevicesSynchronized(devices: List<DeviceInfo>) { synchronized += devices.map { it.id } }
        }, Runnable::run)

        offMain { service.synchronizeUserTags() }

        // The primary flag moves to the tag the mock returned: T1 loses it and T2 gains it.
        assertEquals(listOf(false, true), offMain { listOf("T1", "T2").map { get<DeviceDao>().findById(it)!!.primary } })
        assertEquals(listOf("T1", "T2"), synchronized)
    }

    @Test
    fun firmwareDownloadIsAnsweredNotImplemented() {
        val service = registered()
        val file = File(RuntimeEnvironment.getApplication().filesDir, "fw.zip")
        // Sensor model B810 and server firmware 1.2.0 form the last two segments of the download
        // path.
        val sensor = DeviceUpdateInfo(sensorModel = "B810", currentFirmware = "1.0.0", serverFirmware = "1.2.0")

        val result = await { service.downloadFirmware(sensor, file.absolutePath, it) }

        // The mock replies 501, which reaches the callback as a ResponseException carrying that
        // code.
        assertEquals(501, (result.exceptionOrNull() as ResponseException).code)
        assertEquals("service/fw-retriever/fwupdate/B810/1.2.0", requests.single().url.encodedPath.removePrefix("/"))
        // A failed download leaves no file at the target path.
        assertFalse(file.exists())
    }

    @Test
    fun expiredTokenIsRenewedBeforeSending() {
        val service = registered()
        // Replaces the token with one the service must treat as expired, so sending has to renew
        // it first.
        service.networkConfiguration.token = "eyJhbGciOiJub25lIn0.eyJleHAiOjEwMDB9."
        storeTrip(now() - 3_600_000)

        offMain { service.synchronize(false, NetworkSyncReason.APP_BECAME_ACTIVE) }

        // The third path segment of the first request is auth, so renewal comes before any events
        // call.
        assertEquals("auth", requests.first().url.pathSegments[2])
        assertFalse(JwtTokenDecoder().decode(offMain { NgpConfiguration.load() }.token!!).isExpired)
        // Sending then goes on with the renewed token.
        assertTrue(requests.any { it.url.encodedPath.endsWith("events") })
    }

    @Test
    fun refusedTokenIsRenewedOnceAndFailuresLeaveDataUnsent() {
        val service = registered()
        val tripId = storeTrip(now() - 3_600_000)
        var eventsCalls = 0
        // The first events call is refused with 401, and every later one fails with 500.
        answers["public/events"] = { respond(it, if (eventsCalls++ == 0) 401 else 500) }
        val unauthorized = mutableListOf<Throwable>()
        service.subscribe(object : NetworkServiceListener {
            override fun onNetworkServiceUnauthorized(cause: Throwable) { unauthorized += cause }
        }, Runnable::run)

        offMain { service.synchronize(false, NetworkSyncReason.APP_BECAME_ACTIVE) }

        // Exactly two events calls: the refused one and one retry after a single token renewal.
        // The 500 on the retry ends the attempt without another renewal.
        assertEquals(2, eventsCalls)
        assertEquals(1, requests.count { it.url.encodedPath.contains("cumulocity-auth") })
        // The counts stay at 2, 1, 1, 1 instead of dropping to zero, and the trip stays UNSENT, so
        // the data is kept for a later sync.
        assertEquals(listOf(2, 1, 1, 1), unsentCounts(tripId))
        assertEquals(EntityState.UNSENT, offMain { get<TripDao>().getTrip(tripId)!!.state })
        // Because renewal succeeded, no unauthorized callback fires and the service stays RUNNING.
        assertTrue(unauthorized.isEmpty())
        assertEquals(NetworkState.RUNNING, service.state)
    }

    @Test
    fun batteryAnomalyCarriesTheLevel() {
        val device = DeviceInfo("T1", DeviceType.TAG_B810, -60, 20, null, null, lastSeenTime = 0, lastSyncTime = 0)
        // Built straight from the mapper, with no registration or request involved.
        val event = get<NgpEventMapper>().anomalyEvent(NetworkAnomaly.Battery(device, 20))

        assertEquals("LOW_DEVICE_BATTERY", event.eventCode?.name)
        // Only BLE-prefixed context keys are compared: the device id under BLE and the level 20,
        // as a string, under BLE_BATTERY.
        assertEquals(mapOf("BLE" to "T1", "BLE_BATTERY" to "20"), event.context!!.filterKeys { it.startsWith("BLE") })
    }
}
