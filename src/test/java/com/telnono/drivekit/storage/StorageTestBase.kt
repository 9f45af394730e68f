/*
 * Before each test, Robolectric's application is handed to `DriveKitDependencies` as the Android
 * context. After each test, the scope's Room database is closed and then the scope itself.
 * Subclasses fetch repositories and DAOs by type through `repository()` and wrap storage calls in
 * `offMain`.
 */
package com.telnono.drivekit.storage

import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

// DriveKit's Koin application on Robolectric's app; storage calls leave the main thread, which Room refuses.
abstract class StorageTestBase {

    @Before
    fun start() = DriveKitDependencies.setAndroidContext(RuntimeEnvironment.getApplication())

    @After
    fun stop() {
        // The close goes off the main thread too, like every other database call.
        offMain { DriveKitDependencies.scope().get<DriveKitRoomDatabase>().close() }
        DriveKitDependencies.closeScope()
    }

    internal inline fun <reified T : Any> repository(): T = DriveKitDependencies.scope().get()

    /**
     * The block runs on a new thread, and `join` makes sure `result` is set before it is read. A
     * failure in the block, an assertion included, is rethrown on the calling thread, so it fails
     * the test.
     */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    fun trip(start: Long, type: ConnectivityState = ConnectivityState.ONLINE, status: TripStatus = TripStatus.TRIP) =
        Trip(startTime = start, type = type, mode = DriveMode.SENSOR, status = status)
}
