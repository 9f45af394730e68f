/*
 * Starts MainActivity and, when system properties ask for it, runs the SDK's tracking and a
 * recorded drive, printing each step as a transcript. The flow is start, then tracking if a
 * voucher is given, then drive if a file is given. settle() pumps every wait: it runs due looper
 * tasks, sleeps so background threads progress, and moves the main looper's clock by the real time
 * that passed.
 */
package com.belmetor.wings2

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.example.belmetor_sdk_dependency.BelmetorSDKManager
import com.google.android.gms.location.DetectedActivity
import com.telnono.drivekit.DeviceSide
import com.telnono.drivekit.DriveKitTestScope
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.shared.fetchLocations
import com.telnono.drivekit.shared.model.DKTrip
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.octokit.common.now
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

// The app's start under Robolectric (see README, "Start"): MainActivity through its lifecycle, with
// this class in the Flutter engine's place sending the calls named in -Dcalls ("method" goes to
// msal_manager, "channel:method" to that channel) and printing each reply and the app's log. With
// -Dvoucher and -Dcode it plays the Dart side's calls into BelmetorSDKManager (setup, start,
// stopTracking) and, with -Ddrive, the device's part: the location fixes and activities of that file.
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // Sends Log output to stdout so the app's log lines appear between the printed calls and
        // replies.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = activity.get().flutterEngine!!
        // Prints whatever the app pushes on the event stream, which nothing else on the Dart end
        // would receive.
        engine.dartMessenger.setMessageHandler("msal_manager_stream") { event, _ -> println("event: $event") }
        for (call in System.getProperty("calls", "").split(',').filter { it.isNotBlank() }) {
            println("> $call")
            // Without a colon the whole text is the method on msal_manager; "auth:login" calls
            // login on channel auth.
            println("< " + engine.call(call.substringBeforeLast(':', "msal_manager"), call.substringAfterLast(':')))
        }
        System.getProperty("voucher")?.let { voucher -> tracking(voucher, System.getProperty("code", "")) }
        // Finishes the activity lifecycle, then resets DriveKit only if one was created.
        activity.pause().stop().destroy()
        DriveKit.driveKit?.let { DriveKitTestScope.resetDriveKit() }
    }

    private fun tracking(voucher: String, code: String) {
        // Grants the permissions, GPS feature, enabled provider and sensors that the SDK's
        // tracking looks for, before setup runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY)) {
            shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(type))
        }
        val manager = BelmetorSDKManager.shared()
        // Setup runs inside DriveKitTestScope.hosted, as BelmetorSDKManagerTest does too.
        DriveKitTestScope.hosted { manager.setup(app, "ic_notification") }
        println("> sdkVersion\n< ${manager.sdkVersion()}")
        println("> start $voucher $code\n< ${runBlocking { manager.start(app, voucher, code) }}")
        val deadline = System.currentTimeMillis() + 10_000
        // Pumps for up to 10 seconds until the trip detector reports running; the five extra
        // settles give queued work further rounds before the drive.
        while (DriveKitDependencies.scope().get<TripDetector>().isRunning() != true && System.currentTimeMillis() < deadline) settle()
        repeat(5) { settle() }
        // A relative -Ddrive path is resolved against the basedir property.
        System.getProperty("drive")?.let { drive(File(it).takeIf(File::isAbsolute) ?: File(System.getProperty("basedir"), it)) }
        println("> stopTracking")
        manager.stopTracking()
        settle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        notifications.forEach { println("notification: ${it.extras.getString("android.title")}") }
        // offMain runs the repository read on a new thread and waits for it, so it never runs on
        // the test's main looper thread.
        val trips = offMain { DriveKitDependencies.scope().get<TripRepository>().getTrips() }
        for (trip in trips) {
            val transitions = offMain { DriveKitDependencies.scope().get<TransitionRepository>().getTransitions(trip.id!!) }
            println("trip ${trip.remoteId} ${trip.status} ${trip.startTime}..${trip.endTime}: " +
                transitions.joinToString { "${it.destination} ${it.event}" })
            var locations: Result<*>? = null
            DriveKit.fetchLocations(DKTrip(trip.remoteId.toString())) { locations = it }
            // fetchLocations answers through a callback, so settle() is looped until it fires.
            while (locations == null) settle()
            // Prints the list size on success, or the Result itself otherwise.
            println("  locations: ${locations!!.getOrNull()?.let { (it as List<*>).size } ?: locations}")
        }
    }

    // A line is "<seconds> fix <latitude> <longitude> <speed m/s>" or "<seconds> activity <DetectedActivity name>",
    // the seconds counted from the drive's start; each is played when its time comes.
    private fun drive(file: File) {
        // Wall time and elapsedRealtime are read together, so each fix gets a matching timestamp
        // and elapsed-realtime value.
        val start = now()
        val elapsedStart = SystemClock.elapsedRealtime()
        for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val part = line.split(Regex("\\s+"))
            // Seconds become milliseconds: a line "30 fix ..." plays 30,000 ms after start, with
            // elapsed nanoseconds (elapsedStart + 30000) * 1,000,000.
            val at = part[0].toLong() * 1000
            // Pumping until the line's time keeps the fixes spaced in real time.
            while (now() < start + at) settle()
            // activity looks up the DetectedActivity constant by its field name, e.g. IN_VEHICLE;
            // a line of any other kind is skipped.
            when (part[1]) {
                "fix" -> DeviceSide.fix(app, start + at, part[2].toDouble(), part[3].toDouble(), part[4].toFloat(),
                    (elapsedStart + at) * 1_000_000)
                "activity" -> DeviceSide.activity(app, DetectedActivity::class.java.getField(part[2]).getInt(null))
            }
            settle()
        }
    }

    // Runs what is due on the loopers and lets the SDK's threads work, keeping the loopers' clock with this one.
    private var clock = now()
    private fun settle() {
        // Each looper is idled inside runCatching, so one that throws doesn't stop the rest.
        ShadowLooper.getAllLoopers().forEach { runCatching { shadowOf(it).idle() } }
        Thread.sleep(100)
        val time = now()
        // Advancing the main looper by the real time since the last settle keeps its delayed tasks
        // in step with now().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - clock))
        clock = time
    }

    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // join() makes the thread's write to result visible here before it is read.
        thread { result = runCatching(block) }.join()
        // Rethrows on the caller's thread whatever the block threw.
        return result!!.getOrThrow()
    }
}
