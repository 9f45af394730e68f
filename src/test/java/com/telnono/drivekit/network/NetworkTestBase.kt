/*
 * Gives network tests a DriveKit Koin setup, a loopback NTP server and helpers. Before each test
 * it starts the server thread and loads the network modules, followed by a module of fixed-answer
 * proxies. After each test it closes the database, scope, modules and socket and clears the
 * logger's process-wide fields. Requests pass through TestInterceptor, which records them and
 * answers by path suffix before handing over to the wrapped interceptor. Other helpers run Room
 * work off the main thread, read request bodies, build responses and proxies, and store or count a
 * sample trip with its child rows.
 */
package com.telnono.drivekit.network

import android.content.Context
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.bluetooth.manager.BleManager
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.implementation.ConfigurationManagerImpl
import com.telnono.drivekit.devicestate.DeviceStateChecker
import com.telnono.drivekit.devicestate.DeviceStateManager
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.NgpNetworkModule2
import com.telnono.drivekit.lifecycle.LifecycleMonitor
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.lifecycle.implementation.LifecycleMonitorImpl
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.sensor.SamplingSensor
import com.telnono.drivekit.motion.sensor.model.SamplingFrequencyInfo
import com.telnono.drivekit.network.common.NetworkInterceptor
import com.telnono.drivekit.network.common.NtpClient
import com.telnono.drivekit.network.implementation.ngp.NgpClient
import com.telnono.drivekit.network.implementation.ngp.NgpMockApiInterceptor
import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.storage.dao.CrashDao
import com.telnono.drivekit.storage.dao.DistractionDao
import com.telnono.drivekit.storage.dao.EventDao
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.entities.ActivityType
import com.telnono.drivekit.storage.entities.ConnectivityEntity
import com.telnono.drivekit.storage.entities.CrashEntity
import com.telnono.drivekit.storage.entities.CrashEntityType
import com.telnono.drivekit.storage.entities.DistractionEntity
import com.telnono.drivekit.storage.entities.DistractionType2
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.EventEntity
import com.telnono.drivekit.storage.entities.LocationEntity
import com.telnono.drivekit.storage.entities.TripEntity
import com.telnono.drivekit.storage.entities.TripEntityStatus
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import com.telnono.octokit.extensions.ungzip
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.koin.core.module.Module
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * DriveKit's Koin application on Robolectric's app, with the NGP module as the program loads it.
 * Components of later steps that the network reads (battery, location, activity, sampling, BLE)
 * are stand-ins answering fixed values. Every request goes through [requests] first; a test may
 * answer a path itself through [answers], the rest reaches the client's own interceptor.
 */
abstract class NetworkTestBase {

    /**
     * Every request seen by any TestInterceptor, in arrival order; appended under its own lock
     * because OkHttp may call interceptors from its worker threads.
     */
    val requests = mutableListOf<Request>()
    /**
     * Keyed by the end of the encoded path. Entries are tried in insertion order and the first
     * matching suffix answers, so an empty key answers every path.
     */
    val answers = mutableMapOf<String, (Request) -> Response>()

    /** Records and answers before the mock does. */
    inner class TestInterceptor(private val next: NetworkInterceptor?) : NetworkInterceptor {
        // Reads and writes go to the wrapped interceptor; without one the interceptor always
        // reports enabled and ignores writes.
        override var isEnabled: Boolean
            get() = next?.isEnabled ?: true
            set(value) { next?.isEnabled = value }

        // Records first, then answers from answers, then hands over to the wrapped interceptor;
        // with none and no match it throws, so an unexpected request fails that call.
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            synchronized(requests) { requests += request }
            // The return inside let leaves intercept, so a matched request is never passed on; for
            // example, key public/events answers any path ending in /public/events.
            answers.entries.firstOrNull { request.url.encodedPath.endsWith(it.key) }?.let { return it.value(request) }
            return next?.intercept(chain) ?: throw IllegalStateException("No answer for ${request.url}")
        }
    }

    /**
     * Kept so stopKoin unloads exactly the modules this test loaded.
     */
    private lateinit var modules: List<Module>

    /** Local NTP server; its clock is [ntpOffset] ahead of this one. */
    val ntpServer = DatagramSocket(0, InetAddress.getLoopbackAddress())
    /**
     * Volatile because the test thread sets it while the server thread reads it for each reply.
     */
    @Volatile var ntpOffset = 0L
    /**
     * Host names the service asked for, filled by the NtpClient defined in startKoin.
     */
    val ntpHosts = mutableListOf<String>()

    /**
     * A daemon thread answers requests until the socket closes; receive then throws, runCatching
     * turns that into null and the loop ends. One 48-byte buffer is reused, and the client's
     * packet is rewritten in place.
     */
    private fun serveNtp() = thread(isDaemon = true) {
        val packet = DatagramPacket(ByteArray(48), 48)
        while (!ntpServer.isClosed) {
            runCatching { ntpServer.receive(packet) }.getOrNull() ?: break
            val data = packet.data
            // Whole seconds of the shifted clock, moved from the Unix epoch to NTP's 1900 epoch;
            // an offset of 10 minutes adds 600 s.
            val seconds = (System.currentTimeMillis() + ntpOffset) / 1000 + 2_208_988_800L
            data[0] = 0x1c // version 3, server
            data[1] = 1 // stratum
            System.arraycopy(data, 40, data, 24, 8) // originate = client's transmit
            // Writes the receive timestamp at 32 and the transmit timestamp at 40 as the same
            // seconds, big-endian with zeroed fraction bytes, so no processing time shows between
            // them.
            for (at in listOf(32, 40)) {
                // Byte i takes bits 31-8i down to 24-8i: i = 0 gets the top byte, i = 3 the
                // lowest.
                for (i in 0..3) data[at + i] = (seconds shr (24 - 8 * i)).toByte()
                for (i in 4..7) data[at + i] = 0
            }
            // Replies to the address the request came from.
            ntpServer.send(DatagramPacket(data, 48, packet.socketAddress))
        }
    }

    /**
     * Subclasses replace this list to test another backend; the test module is always added after
     * it.
     */
    open fun networkModules(): List<Module> = listOf(module { NgpNetworkModule2.defineModule(this) })

    @Before
    fun startKoin() {
        // The server thread runs before any sync can query it, and the Android context is set
        // before modules that resolve Context are loaded.
        serveNtp()
        DriveKitDependencies.setAndroidContext(RuntimeEnvironment.getApplication())
        val test = module {
            scope<DriveKit> {
                // Robolectric has no AndroidKeyStore for the encrypted preferences.
                factory(DriveKitDependencies.SECURE_QUALIFIER) { get<Context>().getSharedPreferences("secure", Context.MODE_PRIVATE) }
                scoped<ConfigurationManager> { ConfigurationManagerImpl() }
                scoped<DeviceStateManager> { DeviceStateChecker() }
                scoped<LifecycleMonitor> { LifecycleMonitorImpl() }
                // The NTP check asks a local server, never the public hosts it names.
                scoped<NtpClient> {
                    object : NtpClient(ntpServer.localPort, 2_000) {
                        override fun requestTime(host: String) = super.requestTime("127.0.0.1").also { ntpHosts += host }
                    }
                }
                // Requests go through the recording interceptor; paths without a test answer are
                // handled by NgpMockApiInterceptor.
                scoped<NgpClient> { NgpClient(TestInterceptor(NgpMockApiInterceptor())) }
                // The proxy answers 64 to getBatteryLevel and CHARGING to every other method.
                scoped<BatteryMonitor> { stub { if (it == "getBatteryLevel") 64 else BatteryChargeState.CHARGING } }
                scoped<LocationManager2> { stub { true } }
                scoped<MotionActivityProvider> { stub { false } }
                // Every method of this SamplingSensor proxy returns the same single accelerometer
                // entry.
                scoped<SamplingSensor> { stub { listOf(SamplingFrequencyInfo("accelerometer", 49.5, 1_000L, 31_000L)) } }
                scoped<BleManager> {
                    stub {
                        // getDevices lists one device with serial S1; every other method answers
                        // true.
                        when (it) {
                            "getDevices" -> listOf(BleManager.Device("AA:BB", DeviceType.TAG_B810, 3, "S1", null))
                            else -> true
                        }
                    }
                }
            }
        }
        // The test module comes after the network modules, and the list is loaded with overriding
        // allowed.
        modules = networkModules() + test
        DriveKitDependencies.loadModules(modules, allowOverride = true)
    }

    @After
    fun stopKoin() {
        // The database is closed on a worker thread first, while its scope still exists; the NTP
        // socket is closed last, which ends the server thread.
        offMain { DriveKitDependencies.scope().get<DriveKitRoomDatabase>().close() }
        DriveKitDependencies.closeScope()
        DriveKitDependencies.unloadModules(modules)
        ntpServer.close()
        // The logger is process-wide: later tests must find neither this store nor this id.
        for (field in listOf("store", "sdkInstanceId")) {
            // Both fields are cleared by reflection on the Log object, so renaming either field
            // makes this lookup throw NoSuchFieldException.
            Log::class.java.getDeclaredField(field).apply { isAccessible = true }.set(Log, null)
        }
    }

    /**
     * Resolves from the current DriveKit scope, so it works only between startKoin and stopKoin.
     */
    internal inline fun <reified T : Any> get(): T = DriveKitDependencies.scope().get()

    /** Room refuses the main thread. */
    fun <T> offMain(block: () -> T): T {
        // runCatching always sets result before the thread ends, and join makes that write visible
        // here; an exception from block is rethrown on the calling thread.
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /** The JSON body of a request, uncompressed. */
    fun Request.json(): JSONObject {
        // Gzip bodies are unpacked first; a request without a body fails on body!!.
        val plain = if (header("Content-Encoding") == "gzip") body!!.ungzip() else body!!
        return JSONObject(Buffer().also { plain.writeTo(it) }.readUtf8())
    }

    /**
     * Builds an HTTP/1.1 response to request with the given code, the message test and a
     * JSON-typed body, empty by default.
     */
    fun respond(request: Request, code: Int, body: String = "") = Response.Builder()
        .request(request).protocol(Protocol.HTTP_1_1).code(code).message("test")
        .body(body.toResponseBody("application/json".toMediaType())).build()

    /**
     * A dynamic proxy for interface T. answer gets only the method name, never the arguments, and
     * its result must fit the method's return type. Otherwise the call fails with a
     * ClassCastException, or a NullPointerException for null where a primitive is returned. equals
     * is false even for the proxy itself.
     */
    inline fun <reified T : Any> stub(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, _ ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> false
                "toString" -> "stub ${T::class.java.simpleName}"
                else -> answer(method.name)
            }
        } as T

    /**
     * A finished online trip with two locations, a braking event, a crash and a distraction, none
     * of them sent; returns its id.
     */
    internal fun storeTrip(start: Long, status: TripEntityStatus = TripEntityStatus.FINISHED, remoteId: Long = -1): Long {
        // The trip is inserted first for its id. Its locations fall 1 s and 2 s after start, the
        // distraction at 1.2 s, the braking event at 1.5 s and the crash, with 28 zero bytes, at
        // 1.8 s, all inside the 60 s trip.
        return offMain {
            val tripId = get<TripDao>().insertTrip(
                TripEntity(startTime = start, endTime = start + 60_000, status = status, type = ConnectivityEntity.ONLINE, remoteId = remoteId)
            )
            get<LocationDao>().insertAll(listOf(location(tripId, start + 1_000), location(tripId, start + 2_000)))
            get<EventDao>().insert(
                EventEntity(
                    tripId = tripId, type = ActivityType.BRAKING, meanValueX = -300.0, meanValueY = 0.0, meanValueZ = 0.0,
                    maxValueX = -450.0, maxValueY = 0.0, maxValueZ = 0.0, duration = 800, startSpeed = 14.0, endSpeed = 8.0,
                    timestamp = start + 1_500
                )
            )
            get<CrashDao>().insert(CrashEntity(tripId = tripId, type = CrashEntityType.NORMAL, buffer = ByteArray(28), timestamp = start + 1_800))
            get<DistractionDao>().insert(DistractionEntity(tripId = tripId, type = DistractionType2.UNLOCK, duration = 5_000, timestamp = start + 1_200))
            tripId
        }
    }

    /**
     * All values are fixed except trip and timestamp, so rows differ only in time.
     */
    internal fun location(tripId: Long, timestamp: Long) = LocationEntity(
        tripId = tripId, latitude = 45.4642, longitude = 9.19, altitude = 120.0, horizontalAccuracy = 5f,
        verticalAccuracy = 3f, bearing = 90f, speed = 13.9f, speedAccuracy = 1f, timestamp = timestamp
    )

    /**
     * Marks the trip and each child row sent; crashes are matched by entityId, the others by id,
     * and rows without one are skipped.
     */
    internal fun markSent(tripId: Long) = offMain {
        get<TripDao>().setTripState(tripId, EntityState.SENT)
        get<LocationDao>().updateStates(get<LocationDao>().findByTripId(tripId).mapNotNull { it.id }, EntityState.SENT)
        get<EventDao>().updateStates(get<EventDao>().findAllByTripId(tripId).mapNotNull { it.id }, EntityState.SENT)
        get<CrashDao>().updateStates(get<CrashDao>().findByTripId(tripId).mapNotNull { it.entityId }, EntityState.SENT)
        get<DistractionDao>().updateStates(get<DistractionDao>().findAllByTripId(tripId).mapNotNull { it.id }, EntityState.SENT)
    }

    /**
     * Counts rows not yet sent, in the order locations, events, crashes, distractions; a trip
     * fresh from storeTrip gives (2, 1, 1, 1).
     */
    internal fun unsentCounts(tripId: Long): List<Int> {
        return offMain {
            listOf(
                get<LocationDao>().findByTripId(tripId).count { it.state != EntityState.SENT },
                get<EventDao>().findAllByTripId(tripId).count { it.state != EntityState.SENT },
                get<CrashDao>().findByTripId(tripId).count { it.state != EntityState.SENT },
                get<DistractionDao>().findAllByTripId(tripId).count { it.state != EntityState.SENT },
            )
        }
    }
}
