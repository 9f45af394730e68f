/*
 * Tests the rewards and trips models against a local BelmetorServer: setUp points the service at
 * it, pins locale and time zone, and seeds two trips. Each test then checks parsed fields,
 * formatted times, the request lines the server recorded, or how failures surface. Model calls
 * throw ResponseException on failure, while the service's own calls return Resource.Failure.
 */
package com.belmetor.jooyrcarsdk

import belmetor.BelmetorServer
import com.belmetor.jooyrcarsdk.modules.data.models.GamificationRewardModel
import com.belmetor.jooyrcarsdk.modules.data.models.TripModel
import com.belmetor.jooyrcarsdk.modules.networking.BelmetorServiceImp
import com.belmetor.jooyrcarsdk.modules.networking.Resource
import com.telnono.drivekit.network.common.ResponseException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale
import java.util.TimeZone

// The rewards and trips data jobs against the local stand-in of the data API's server.
@RunWith(RobolectricTestRunner::class)
class BelmetorDataTest {
    private val server = BelmetorServer()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds the smallest trip JSON the tests need: id, start and end epoch milliseconds, no data
     * points, pending state.
     */
    private fun trip(id: String, start: Long, end: Long) =
        """{"id":"$id","aggregations":{"start":{"time":$start},"end":{"time":$end}},"dataPoints":[],"state":"pending","givesAchievement":true}"""

    @Before
    fun setUp() {
        // Set before any model call, so every request in these tests goes to this server.
        BelmetorServiceImp.baseUrl = server.url
        // With a US locale and UTC, the expected strings such as "10:00" and "6 Mar" don't depend
        // on the machine.
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        server.addTrip(trip("t1", 1709632800000, 1709635500000)) // 2024-03-05 10:00 to 10:45 UTC
        server.addTrip(trip("t2", 1709719200000, 1709722800000)) // 2024-03-06 10:00 to 11:00 UTC
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun rewardsListedWithTheirCampaignTexts() = runBlocking {
        // Campaign texts are keyed by type; this reward has closed and firstTimeOpen entries but
        // no manyTimesOpen, which is why the last check expects null.
        server.addReward("""{"_id":"r1","user":"u1","reward":{"_id":"w1","name":"Coffee","amount":2.5},"code":"C-1","totalRewards":3,
            "campaign":{"_id":"c1","description":[{"type":"closed","info":{"text1":"See you soon"}},
            {"type":"firstTimeOpen","info":{"text1":"Welcome","urlReward":"https://rewards.example/r1"}}]}}""")

        // single() also asserts the server listed exactly one reward.
        val reward = GamificationRewardModel.list(context).single()

        assertEquals(listOf("r1", "Coffee", "C-1", 3), listOf(reward.id, reward.reward?.name, reward.code, reward.totalRewards))
        assertEquals("See you soon", reward.dataForClosed()?.info?.text1)
        assertEquals("https://rewards.example/r1", reward.dataForFirstTimeOpen()?.info?.urlReward)
        assertNull(reward.dataForManyTimesOpen())
    }

    @Test
    fun tripsListedWithAndWithoutDatesWithTheirTimesFormatted() = runBlocking {
        val all = TripModel.list(context, "octo_score")
        val onThe6th = TripModel.list(context, "octo_score", "2024-03-06", "2024-03-06")

        assertEquals(listOf("t1", "t2"), all.map { it.id })
        assertEquals(listOf("t2"), onThe6th.map { it.id })
        // tripDayString gives the day and abbreviated month, so 2024-03-06 becomes "6 Mar".
        assertEquals(listOf("10:00", "11:00", "6 Mar"), onThe6th[0].let { listOf(it.startedString, it.endedString, it.tripDayString) })
        // The server's recorded request lines show that both listings send pageSize=100 and that
        // the date bounds travel as dateFrom and dateTo.
        assertEquals(listOf("GET /trips?scoreType=octo_score&pageSize=100",
            "GET /trips?scoreType=octo_score&dateFrom=2024-03-06&dateTo=2024-03-06&pageSize=100"), server.requests)
    }

    @Test
    fun oneTripFetchedAndOneConfirmed() = runBlocking {
        val fetched = TripModel.fetch(context, "t1")!!
        val confirmed = TripModel.confirm(context, "t2", true)!!

        // started and ended keep the raw epoch milliseconds seeded in setUp; 1709635500000 is
        // formatted as 10:45 in UTC.
        assertEquals(listOf(1709632800000, 1709635500000, "10:45"), listOf(fetched.started?.toLong(), fetched.ended?.toLong(), fetched.endedString))
        assertEquals("confirmed", confirmed.state)
        // Reading the server's own copy checks that confirm changed t2 there and left t1 pending.
        assertEquals("confirmed", server.trip("t2")?.get("state")?.asString)
        assertEquals("pending", server.trip("t1")?.get("state")?.asString)
    }

    @Test
    fun serverFailureIsAFailure() = runBlocking {
        // Makes the server answer with status 500; the service call returns a Failure carrying
        // HttpFailure, while the model call throws a ResponseException with that code.
        server.failure = 500
        val failure = BelmetorServiceImp(context).requestRewards() as Resource.Failure

        assertEquals(500, (failure.throwable as ResponseException.HttpFailure).code)
        assertEquals(500, runCatching { TripModel.list(context, "octo_score") }.exceptionOrNull().let { (it as ResponseException).code })
        server.failure = null
        // With failures turned off, an unknown trip id still fails, with 404.
        assertEquals(404, runCatching { TripModel.fetch(context, "nope") }.exceptionOrNull().let { (it as ResponseException).code })
        // After close the request can't connect, yet it still comes back as a Resource.Failure
        // rather than throwing.
        server.close()
        assertTrue(BelmetorServiceImp(context).requestTrip("t1") is Resource.Failure)
    }
}
