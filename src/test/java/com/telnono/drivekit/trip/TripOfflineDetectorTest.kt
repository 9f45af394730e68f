package com.telnono.drivekit.trip

import androidx.appcompat.app.AppCompatActivity
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.MotionState
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.motion.activity.model.MotionActivitySource
import com.telnono.drivekit.storage.StorageTestBase
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.tripofflinedetector.OfflineTripDetectorHelper
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetectorListener
import com.telnono.octokit.observers.SubscriptionsBag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripOfflineDetectorTest : StorageTestBase() {

    // Activity source the test drives by hand.
    private val activities = object : MotionActivityProvider {
        override val listeners = SubscriptionsBag<ActivityListener>()
        override val state = MotionState.RUNNING
        override val isMonitoring = true
        override var currentActivity = activity(ActivityType.STATIONARY, 0L)
        override fun start() = Unit
        override fun stop() = Unit
        override fun requestPermission(activity: AppCompatActivity, completion: (rawResult: Result<Unit>) -> Unit) = Unit
        override fun hasActivityPermission() = true
        fun emit(a: MotionActivity) = listeners.forEachListener { it.onActivityChanged(a) }
    }
    private val events = mutableListOf<String>()

    private fun activity(type: ActivityType, date: Long, confidence: Int = 90) =
        MotionActivity(type, MotionActivitySource.ACTIVITY_TRANSITION, confidence, date)

    @Before
    fun declare() {
        DriveKitDependencies.scope().declare<MotionActivityProvider>(activities)
        DriveKitDependencies.scope().declare(OfflineTripDetectorHelper())
    }

    private fun runningDetector() = TripOfflineDetector().apply {
        subscribe(object : TripOfflineDetectorListener {
            override fun onTripOfflineDetectorBegin(trip: Trip) { events += "begin ${trip.type} ${trip.status}" }
            override fun onTripOfflineDetectorEnd(trip: Trip) { events += "end ${trip.endTime}" }
        }, Runnable::run)
        start()
    }

    @Test
    fun drivingThenWalkingRecordsOneOfflineTrip() = offMain {
        val detector = runningDetector()
        activities.emit(activity(ActivityType.AUTOMOTIVE, 1_000L))
        activities.emit(activity(ActivityType.AUTOMOTIVE, 2_000L))
        activities.emit(activity(ActivityType.WALKING, 9_000L))

        assertEquals(listOf("begin OFFLINE TRIP", "end 9000"), events)
        val stored = repository<TripRepository>().getTripsByType(ConnectivityState.OFFLINE).single()
        assertEquals(TripStatus.FINISHED, stored.status)
        assertEquals(1_000L to 9_000L, stored.startTime to stored.endTime)
        detector.stop()
    }

    @Test
    fun noOfflineTripWhileAnOnlineTripIsOpenOrWhenUnsure() = offMain {
        runningDetector()
        activities.emit(activity(ActivityType.AUTOMOTIVE, 1_000L, confidence = 30))
        repository<TripRepository>().insertTrip(trip(500L))
        activities.emit(activity(ActivityType.AUTOMOTIVE, 2_000L))

        assertTrue(events.isEmpty())
        assertTrue(repository<TripRepository>().getTripsByType(ConnectivityState.OFFLINE).isEmpty())
    }

    @Test
    fun anOpenOfflineTripIsTakenUpAfterRestart() = offMain {
        runningDetector().also { activities.emit(activity(ActivityType.AUTOMOTIVE, 1_000L)) }.stop()
        runningDetector()
        activities.emit(activity(ActivityType.STATIONARY, 5_000L))

        assertEquals(listOf("begin OFFLINE TRIP", "end 5000"), events)
        assertEquals(1, repository<TripRepository>().getTripsByType(ConnectivityState.OFFLINE).size)
    }
}
