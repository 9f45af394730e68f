/*
 * Runs the offline trip detector under Robolectric on the storage of StorageTestBase. It feeds the
 * detector activity transitions and periodic activity updates through the receivers the OS would
 * use, then checks the listener's begin and end events and the offline trips stored. Before each
 * test the legacy recognizer and an OfflineTripDetectorHelper are declared in the dependency scope
 * and the recognizer is started. Because the detector handles activities on its own thread, each
 * test polls the shared event list up to a deadline before asserting.
 */
package com.telnono.drivekit.trip

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.telnono.drivekit.DeviceSide
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.implementation.ActivityRecognitionLegacyImpl
import com.telnono.drivekit.motion.activity.implementation.GmsActivityUpdateReceiver
import com.telnono.drivekit.storage.StorageTestBase
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.tripofflinedetector.OfflineTripDetectorHelper
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetectorListener
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripOfflineDetectorTest : StorageTestBase() {

    private val app = RuntimeEnvironment.getApplication()
    private val recognizer by lazy { ActivityRecognitionLegacyImpl() }
    /**
     * Listener calls append here from the detector's thread while the test thread reads the list,
     * hence the synchronized list.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun declare() {
        // Both are declared before the recognizer starts and before any test builds a detector.
        DriveKitDependencies.scope().declare<MotionActivityProvider>(recognizer)
        DriveKitDependencies.scope().declare(OfflineTripDetectorHelper())
        recognizer.start()
    }

    @After
    fun stopRecognizer() = recognizer.stop()

    private fun runningDetector() = TripOfflineDetector().apply {
        // The Runnable::run executor runs each listener call on whichever thread fires it, so
        // events reach the list with no further hand-off.
        subscribe(object : TripOfflineDetectorListener {
            override fun onTripOfflineDetectorBegin(trip: Trip) { events += "begin ${trip.type} ${trip.status}" }
            override fun onTripOfflineDetectorEnd(trip: Trip) { events += "end ${trip.status}" }
        }, Runnable::run)
        offMain { start() }
    }

    /** Delivered as the OS does: to the receiver, on the main thread. */
    private fun deliver(send: () -> Unit) {
        send()
        // Idling the main looper runs the queued delivery to the receiver before deliver returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun transition(type: Int) = deliver { DeviceSide.activity(app, type) }

    /** A periodic update, which carries its confidence. */
    private fun update(type: Int, confidence: Int) = deliver {
        val intent = Intent()
        val result = ActivityRecognitionResult(DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime())
        // The result goes under the extra key that an ActivityRecognitionResult is read back from,
        // then is sent through the receiver's own pending intent.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
        GmsActivityUpdateReceiver.createPendingIntent(app).send(app, 0, intent)
    }

    /** The detector handles activities on its own thread. */
    private fun awaitEvents(count: Int) {
        val deadline = System.currentTimeMillis() + 5_000
        // On timeout the loop just ends, and the assertions that follow report whatever did
        // arrive.
        while (events.size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    private fun offlineTrips() = offMain { repository<TripRepository>().getTripsByType(ConnectivityState.OFFLINE) }

    @Test
    fun noOfflineTripWhileAnOnlineTripIsOpenOrWhenUnsure() {
        runningDetector()
        update(DetectedActivity.IN_VEHICLE, confidence = 30)
        val online = offMain { repository<TripRepository>().insertTrip(trip(500L)) }
        // No begin may come from this transition: the assertion below expects a single begin, and
        // that one comes from the later transition.
        transition(DetectedActivity.IN_VEHICLE)
        // Once the online trip is over, the next automotive activity opens the offline trip.
        offMain { repository<TripRepository>().setTripStatus(online.id!!, TripStatus.FINISHED) }
        // The short sleep puts opened after every earlier moment, so startTime >= opened shows
        // that the second transition opened the trip.
        Thread.sleep(5)
        val opened = System.currentTimeMillis()
        transition(DetectedActivity.IN_VEHICLE)
        awaitEvents(1)

        assertEquals(listOf("begin OFFLINE TRIP"), events)
        val trip = offlineTrips().single()
        assertTrue(trip.status == TripStatus.TRIP && trip.startTime >= opened)
    }

    @Test
    fun anOpenOfflineTripIsTakenUpAfterRestart() {
        // The first detector opens an offline trip and is stopped. A fresh detector then ends that
        // same trip on STILL, so it must take up the open trip from storage.
        runningDetector().also { transition(DetectedActivity.IN_VEHICLE); awaitEvents(1) }.stop()
        runningDetector()
        transition(DetectedActivity.STILL)
        awaitEvents(2)

        assertEquals(listOf("begin OFFLINE TRIP", "end FINISHED"), events)
        assertEquals(TripStatus.FINISHED, offlineTrips().single().status)
    }
}
