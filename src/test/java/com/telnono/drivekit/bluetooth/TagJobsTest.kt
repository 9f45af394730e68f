/*
 * Drives a simulated B810 tag, and one Gosun tag, through BluetoothConnectionManager and its
 * connections: beacon scanning, connecting and PIN pairing, battery and version reads,
 * calibration, event and acceleration notifications, speed writes, connection and pairing
 * timeouts, crash downloads, DFU firmware updates and the checks when Bluetooth permission is
 * missing. Each test makes one TagScope through scope(), which keeps it for tearDown to close. The
 * listener proxy queues every BleManagerListener call with its arguments, and heard() takes from
 * that queue in order, so assertions follow the sequence in which the manager reported. paired()
 * chains connecting and pairing into the B810TagConnection most tests start from.
 */
package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.telnono.drivekit.bluetooth.connection.gosun.GosunStartup
import com.telnono.drivekit.bluetooth.connection.nordic.DfuService
import com.telnono.drivekit.bluetooth.connection.tag.B810TagConnection
import com.telnono.drivekit.bluetooth.connection.tag.CrashBufferDownloader
import com.telnono.drivekit.bluetooth.connection.tag.DeviceModel
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.manager.BeaconRangingManager
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.manager.ConnectionTimeoutTask
import com.telnono.drivekit.bluetooth.model.BluetoothErrors
import com.telnono.drivekit.bluetooth.model.CrashDownloadErrors
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceException
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.bluetooth.scanner.ScanResult
import com.telnono.drivekit.bluetooth.scanner.scannerwrapper.BluetoothScanner
import com.telnono.drivekit.bluetooth.scanner.scannerwrapper.ScannerWrapperCallback
import com.telnono.drivekit.common.DriveKitException
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.octokit.common.Version
import devices.TagDevice
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimerTask
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class TagJobsTest {

    private val tag = TagDevice("C0:FF:EE:00:00:02", major = 0x12, minor = 0x34, batteryLevel = 27)
    /**
     * Runs each callback on the thread that fires it, so listener and scanner calls reach their
     * queues in the order they are made.
     */
    private val direct = Executor { it.run() }
    private val calls = LinkedBlockingQueue<Pair<String, List<Any?>>>()
    /**
     * Records any method of BleManagerListener by name, with an empty list when it has no
     * arguments, and returns null from each.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BleManagerListener::class.java)) { _, method, args ->
        calls.put(method.name to (args?.toList() ?: emptyList()))
        null
    } as BleManagerListener

    /**
     * calibrated defaults to false; crash and event tests ask for a calibrated device.
     */
    private fun device(calibrated: Boolean = false) =
        DeviceInfo(deviceId = "1012" + "0034", type = DeviceType.TAG_B810, major = tag.major, minor = tag.minor,
            mac = tag.address, tagName = TagDevice.PROXIMITY_UUID, lastUpdate = 0L, firstDetection = 0L).apply { this.calibrated = calibrated }

    /** The arguments of the next call to [name] the manager's listener hears. */
    private fun heard(name: String): List<Any?> {
        // Calls to other methods are taken off the queue and dropped, so once heard skips past a
        // call, a later heard for it waits for a new one; each wait is up to 10 s, after which the
        // test fails. For a queue of onBleManagerPairingBegin then onBleManagerPairingEnd, asking
        // for onBleManagerPairingEnd drops the first.
        while (true) {
            val (called, args) = calls.poll(10, TimeUnit.SECONDS) ?: error("$name not heard")
            if (called == name) return args
        }
    }

    /** A manager connected to the tag and paired with it. */
    private fun paired(scope: TagScope, device: DeviceInfo = device(), tag: TagDevice = this.tag): B810TagConnection {
        TagRadio(tag)
        val manager = scope.scope.get<BluetoothConnectionManager>()
        // Subscribed before connecting, so pairing calls are queued rather than missed.
        manager.subscribe(listener, direct)
        assertTrue(await { manager.connect(device, callback = it) }.isSuccess)
        // Argument 2 of the pairing end holds its error; null means pairing succeeded.
        assertNull(heard("onBleManagerPairingEnd")[2])
        // single() fails unless exactly one connection exists, and the cast fails for any other
        // connection type.
        return manager.getConnectionsList().single() as B810TagConnection
    }

    private lateinit var tagScope: TagScope

    private fun scope(grantPermissions: Boolean = true, remote: RemoteConfiguration = RemoteConfiguration()) =
        TagScope(grantPermissions, remote).also { tagScope = it }

    @After
    fun tearDown() {
        // Closes the scope the test made; the check keeps a test that fails before calling scope()
        // from throwing here as well.
        if (::tagScope.isInitialized) tagScope.close()
    }

    /**
     * Each batch the scanner reports becomes one queue element, so a poll returns one whole batch.
     */
    private fun scanResults(scope: TagScope) = LinkedBlockingQueue<List<ScanResult>>().also { found ->
        scope.scope.get<BluetoothScanner>().addListener(object : ScannerWrapperCallback {
            override fun onScanFailed(throwable: Throwable?) = Unit
            override fun onScanResults(results: List<ScanResult>) = found.put(results)
            override fun onScanStarted() = Unit
        }, direct)
    }

    @Test
    fun aTagIsFoundByBeaconScan() {
        val scope = scope()
        val radio = TagRadio(tag)
        val found = scanResults(scope)

        scope.range(radio to -61)

        // The first batch must arrive within 5 s and hold exactly one result, whose device carries
        // the tag's id, type and address.
        val device = found.poll(5, TimeUnit.SECONDS)!!.single().device!!
        assertEquals(listOf("1012" + "0034", DeviceType.TAG_B810, tag.address), listOf(device.id, device.type, device.macAddress))
    }

    @Test
    fun aScanAskedForWithBluetoothOffStartsOnceBluetoothIsOn() {
        val scope = scope()
        val radio = TagRadio(tag)
        shadowOf(radio.adapter).setEnabled(false)
        val found = scanResults(scope)
        // Waits, up to 100 checks 20 ms apart, for the scanner's log of a delayed scan, so
        // Bluetooth is turned on only after the scan has been put off.
        repeat(100) { if (ShadowLog.getLogsForTag("SCANNER").none { it.msg.startsWith("Bluetooth scan delayed") }) Thread.sleep(20) }

        shadowOf(radio.adapter).setEnabled(true)
        // Enabling the shadow adapter is followed by the state-change broadcast, which the test
        // sends itself.
        scope.context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        scope.range(radio to -61)

        assertEquals(tag.address, found.poll(5, TimeUnit.SECONDS)?.single()?.device?.macAddress)
    }

    @Test
    fun connectAndPair() {
        val scope = scope()
        paired(scope)

        // After pairing, the tag holds the PIN 1234.
        assertEquals(1234, tag.pinValue)
        assertEquals(tag.address, scope.storedDevice("1012" + "0034")?.macAddress)
        // battery 27 is at the low-battery limit
        assertEquals(27, heard("onBleManagerBatteryLowDetected")[1])
        // the anomaly is reported right after the listeners are told
        repeat(50) { if (scope.anomalies.isEmpty()) Thread.sleep(20) }
        assertTrue(scope.anomalies.any { it is NetworkAnomaly.Battery && it.level == 27 })
    }

    @Test
    fun theTagsDateIsResetToThePhonesOnceConnected() {
        paired(scope())

        // Looks through the TAG log for the reset message; it is polled up to 100 times, 20 ms
        // apart.
        val reset = { ShadowLog.getLogsForTag("TAG").any { it.msg.startsWith("Reset date on device") } }
        repeat(100) { if (!reset()) Thread.sleep(20) }
        assertTrue("no date reset logged", reset())
    }

    @Test
    fun anAccelerometerFaultInTheDiagnosticStatusIsReported() {
        val scope = scope()
        // Set before pairing, so the status the connection reads holds the value this test expects
        // to be read as an accelerometer fault.
        tag.diagnosticStatus = 0xA000
        val connection = paired(scope)
        // diagnosticsTask may not be set as soon as paired returns, so it is polled up to 100
        // times.
        repeat(100) { if (connection.diagnosticsTask == null) Thread.sleep(20) }

        // TimerTask.cancel stops later scheduled runs but not a direct run(), so the check runs
        // once, now, on this thread, with no repeat.
        connection.diagnosticsTask!!.apply { cancel() }.run()

        repeat(100) { if (scope.anomalies.none { it is NetworkAnomaly.Accelerometer }) Thread.sleep(20) }
        // Battery anomalies come from the level of 27, so they are filtered out and exactly one
        // Accelerometer anomaly must remain.
        assertEquals(listOf(NetworkAnomaly.Accelerometer::class), scope.anomalies.filterNot { it is NetworkAnomaly.Battery }.map { it::class })
    }

    @Test
    fun calibrateCountsStableSamplesUntilCalibrated() {
        val connection = paired(scope())

        connection.calibrate(20, TimeUnit.SECONDS)

        assertNull(heard("onBleManagerCalibrationEnd")[2])
        assertTrue(connection.device.calibrated)
        // The tag records each calibration command written to it; two are expected, 0 then 1.
        assertEquals(listOf(0, 1), tag.calibrationCommands)
    }

    @Test
    fun batteryFirmwareAndHardwareVersionsAreRead() {
        val connection = paired(scope())

        assertEquals(27, await<Int> { connection.readLastBatteryLevel(it) }.getOrThrow())
        assertEquals(Version("2.15.0"), await<Version> { connection.readFirmwareVersion(it) }.getOrThrow())
        assertEquals(Version("1.0.0"), await<Version> { connection.readHardwareVersion(it) }.getOrThrow())
    }

    @Test
    fun deviceEventsAndAccelerometerDataAreReceived() {
        // Six crash thresholds of 500 and four retrofit thresholds of 400 are sent as UShort
        // values in the remote configuration.
        val thresholds = RemoteConfiguration(crashThresholds = List(6) { 500.toUShort() }, crashThresholdsRetrofit = List(4) { 400.toUShort() })
        paired(scope(remote = thresholds), device(calibrated = true))
        // Events are sent only once the connection has turned on event-buffer notifications;
        // otherwise they would reach no subscriber.
        repeat(100) { if (!tag.isNotifying(ServiceDefinitions.MemoryService.Characteristic.EventBufferDataITA().uuid)) Thread.sleep(20) }

        // Seconds from the tag become milliseconds: 1_700_000_000 gives 1_700_000_000_000.
        tag.sendEvent(type = 0x03, timestampSeconds = 1_700_000_000L)
        tag.sendSample(10, -20, 980)

        val event = heard("onBleManagerEventReceived")[1] as DetectedEvent
        assertEquals(EventType.ACCELERATION to 1_700_000_000_000L, event.type to event.timestamp)
        // The integer axes 10, -20 and 980 arrive unchanged as doubles.
        assertEquals(AccelerationSample(10.0, -20.0, 980.0), heard("onBleManagerAccelerationReceived")[1])
    }

    @Test
    fun speedIsWrittenFromLocationUpdates() {
        val scope = scope()
        paired(scope)

        // Every location listener in the scope receives one Location with speed 12.7.
        scope.locationListeners.forEach { it.onLocationManagerLocationUpdated(Location(45.0, 9.0, 0.0, speed = 12.7f, systemUptime = 0L, timestamp = 0L)) }

        repeat(100) { if (tag.speedsWritten.isEmpty()) Thread.sleep(20) }
        // 12.7 reaches the tag as 12, with the fraction dropped.
        assertEquals(listOf(12), tag.speedsWritten)
    }

    @Test
    fun aTagThatNeverAnswersTimesOut() {
        val scope = scope()
        TagRadio(tag)
        val manager = scope.scope.get<BluetoothConnectionManager>()
        manager.subscribe(listener, direct)
        val results = LinkedBlockingQueue<Result<Unit>>()
        // A MAC address no TagRadio serves, so the connection stays pending.
        manager.connect(device().apply { macAddress = "C0:FF:EE:00:00:99" }) { results.put(it) }

        // The timeout task is invoked at once, with a do-nothing TimerTask, instead of waiting for
        // its timer.
        ConnectionTimeoutTask(manager.getPendingConnectionsList().single(), manager).invoke(object : TimerTask() { override fun run() = Unit })

        assertTrue(results.poll(5, TimeUnit.SECONDS)!!.exceptionOrNull() is BluetoothErrors.TimeoutError)
        heard("onBleManagerDisconnected")
        // A timed-out connection leaves the pending list.
        assertTrue(manager.getPendingConnectionsList().isEmpty())
    }

    @Test
    fun pairingTimesOutWhenThePinIsNeverAcknowledged() {
        val scope = scope()
        // Muting the security PIN characteristic leaves the PIN write unacknowledged.
        TagRadio(tag, mute = setOf(ServiceDefinitions.B810Config.Characteristic.B810SecurityPinBuilder().build()))
        val manager = scope.scope.get<BluetoothConnectionManager>()
        manager.subscribe(listener, direct)
        assertTrue(await { manager.connect(device(), callback = it) }.isSuccess)
        heard("onBleManagerPairingBegin")

        val connection = manager.getConnectionsList().single()
        // once pairing waits for the PIN, its timeout is brought forward
        Thread.sleep(300)
        connection.startPairingTimeout(50)

        assertTrue(heard("onBleManagerPairingEnd")[2] is BluetoothErrors.TimeoutError)
        // A pairing that timed out no longer counts as pairing.
        assertFalse(connection.isPairing)
    }

    @Test
    fun aTagThatKeepsItsOwnPinIsNotPaired() {
        // A tag built with a locked PIN of 4321; the test expects it unchanged after the pairing
        // attempt.
        val locked = TagDevice("C0:FF:EE:00:00:04", major = 0x12, minor = 0x36, lockedPin = 4321)
        TagRadio(locked)
        val manager = scope().scope.get<BluetoothConnectionManager>()
        manager.subscribe(listener, direct)

        assertTrue(await { manager.connect(device().apply { macAddress = locked.address }, callback = it) }.isSuccess)

        // The connect itself succeeds; pairing then ends with PeripheralDisconnectedError.
        assertTrue(heard("onBleManagerPairingEnd")[2] is BluetoothErrors.PeripheralDisconnectedError)
        assertEquals(4321, locked.pinValue)
    }

    @Test
    fun unsupportedFirmwareGetsNoCrashDownloads() {
        // Firmware 2.10.0, older than the 2.15.0 the other tags report.
        val old = TagDevice("C0:FF:EE:00:00:03", major = 0x12, minor = 0x35, firmwareVersion = "2.10.0")
        TagRadio(old)
        val manager = scope().scope.get<BluetoothConnectionManager>()
        manager.subscribe(listener, direct)
        assertTrue(await { manager.connect(device().apply { macAddress = old.address }, callback = it) }.isSuccess)
        assertNull(heard("onBleManagerPairingEnd")[2])
        val connection = manager.getConnectionsList().single() as B810TagConnection

        // On this firmware, CrashBufferDownloader's version check fails with NotSupportedError,
        // and the FOTA flag reads false.
        val failure = await<Unit> { CrashBufferDownloader(connection.gattManager).readFirmwareVersion(it) }.exceptionOrNull()
        assertTrue("$failure", failure is BluetoothErrors.NotSupportedError)
        assertEquals(false, await<Boolean> { connection.readFotaFlag(it) }.getOrThrow())
    }

    /** A calibrated tag, paired, whose crash memory can be downloaded. */
    private fun crashReady(scope: TagScope, device: DeviceInfo = device(calibrated = true), tag: TagDevice = this.tag) =
        paired(scope, device, tag).also {
            // Waits for crash-buffer notifications to be on, so a crash pushed right after is
            // received.
            repeat(100) { if (!tag.isNotifying(ServiceDefinitions.MemoryService.Characteristic.CrashBufferData().uuid)) Thread.sleep(20) }
        }

    /** A crash memory of 600 chunks of samples and a last one holding the crash time. */
    private fun crashMemory(seconds: Int) = List(600) { i -> ByteArray(12) { (i + it).toByte() } } +
        listOf(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(seconds).array())

    @Test
    fun aCrashIsDownloadedFromTheTag() {
        crashReady(scope())
        // Chunks 5 and 17 are lost on the first pass, so the downloader must ask for them again.
        tag.lostChunks += listOf(5, 17)
        val memory = crashMemory(1_700_000_000)

        tag.crash(memory)

        assertEquals(CrashType.NORMAL, heard("onBleManagerCrashDetected")[1])
        val crash = heard("onBleManagerCrashDownloadEnd")[1] as CrashEvent
        assertEquals(1_700_000_000_000L, crash.timestamp)
        // The buffer holds 600 chunks of 14 bytes each, 8400 in all; the last chunk, holding the
        // time, is not among them.
        assertEquals(600 * 14, crash.buffer.size)
        // Each stored chunk has 2 bytes before its 12 sample bytes: chunk 16 spans bytes 224 to
        // 237, and its samples start at 226.
        assertArrayEquals(memory[16], crash.buffer.copyOfRange(16 * 14 + 2, 17 * 14))
        // the two lost chunks are asked for again, then the download is acknowledged
        assertEquals(listOf(0, 5, 17, -1), tag.crashCommands)
    }

    @Test
    fun aCrashDownloadTheTagTimesOutOrAbortsFails() {
        crashReady(scope())

        // A mini crash status starts a download the tag then lets time out, and a normal crash
        // status starts one it aborts; both are reported as failures, the second with CrashType
        // NORMAL.
        tag.sendStatus(DeviceModel.LIS3DH_MINI_CRASH_DETECT)
        assertEquals(CrashType.MINI, heard("onBleManagerCrashDetected")[1])
        tag.sendStatus(DeviceModel.MEMORY_DOWNLOAD_TIMEOUT)
        assertTrue(heard("onBleManagerCrashDownloadFailed")[2] is CrashDownloadErrors.AwaitingCommandsTimeoutException)

        tag.sendStatus(DeviceModel.LIS3DH_CRASH_DETECT)
        heard("onBleManagerCrashDetected")
        tag.sendStatus(DeviceModel.MEMORY_DOWNLOAD_ABORT)
        val failure = heard("onBleManagerCrashDownloadFailed")
        assertEquals(CrashType.NORMAL to true, failure[1] to (failure[2] is CrashDownloadErrors.DownloadAbortedException))
    }

    @Test
    fun aGosunTagStartsUpAndItsCrashesAreDownloadedWhateverItsFirmware() {
        // A Gosun tag on the same old firmware 2.10.0 that the B810 download refuses.
        val gosun = TagDevice("C0:FF:EE:00:00:05", major = 0x900, minor = 0x01, firmwareVersion = "2.10.0")
        val device = device(calibrated = true).apply { type = DeviceType.TAG_GO_SUN; macAddress = gosun.address }

        val connection = crashReady(scope(), device, gosun)
        gosun.crash(crashMemory(1_700_000_100))

        // The connection made for a TAG_GO_SUN device is a GosunStartup; its FOTA flag reads true
        // and its crash still downloads, with 1_700_000_100 s giving 1_700_000_100_000 ms.
        assertTrue(connection is GosunStartup)
        assertEquals(true, await<Boolean> { connection.readFotaFlag(it) }.getOrThrow())
        assertEquals(1_700_000_100_000L, (heard("onBleManagerCrashDownloadEnd")[1] as CrashEvent).timestamp)
    }

    /** A firmware package as DFU takes it: the image and its init packet. */
    private fun firmwareZip(image: ByteArray): Uri {
        val file = File(tagScope.context.filesDir, "firmware.zip")
        // A STORED entry must have its size and CRC set before its data is written;
        // ZipOutputStream rejects it otherwise.
        ZipOutputStream(file.outputStream()).use { zip ->
            mapOf("application.bin" to image, "application.dat" to ByteArray(14)).forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name).apply {
                    method = ZipEntry.STORED
                    size = bytes.size.toLong()
                    crc = CRC32().apply { update(bytes) }.value
                })
                zip.write(bytes)
            }
        }
        return Uri.fromFile(file)
    }

    /** Runs the DFU service the updater asked for, as the system would; the update states heard up to the last. */
    private fun runDfu(): Pair<Intent, List<UpdateState>> {
        // The updater's request surfaces as the next service start recorded on the application's
        // shadow.
        val intent = shadowOf(tagScope.context).nextStartedService
        // The DFU service is built and started by hand, since Robolectric starts no services
        // itself.
        Robolectric.buildService(DfuService::class.java, intent).create().startCommand(0, 1)
        val states = mutableListOf<UpdateState>()
        // Loops until a FinishedState is heard or 30 s pass. Idling the main looper each round
        // lets work posted there run, and every call other than a state change is dropped from the
        // queue.
        val deadline = System.currentTimeMillis() + 30_000
        while (states.lastOrNull() !is UpdateState.FinishedState && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val (name, args) = calls.poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (name == "onBleManagerDeviceUpdateStateChanged") states += args[1] as UpdateState
        }
        return intent to states
    }

    @Test
    fun firmwareIsUpdatedOverDfuAtTheDevicesAddress() {
        val connection = paired(scope())
        val image = ByteArray(1000) { it.toByte() }

        connection.updateFirmware(firmwareZip(image), force = false)
        val (intent, states) = runDfu()

        assertEquals(tag.address, intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals(UpdateState.StartingState, states.first())
        assertTrue("$states", states.any { it is UpdateState.ProgressState })
        assertEquals(UpdateState.FinishedState(null, null), states.last())
        assertArrayEquals(image, tag.firmwareReceived())
        // After the update, the connection no longer reports a bond.
        assertFalse(connection.isBonded())
    }

    @Test
    fun theFirmwareTheServerNamesIsDownloadedAndInstalled() {
        val scope = scope()
        val connection = paired(scope)
        val image = ByteArray(600) { (it * 7).toByte() }
        // The zip is set as the scope's firmwarePackage, and the update info names server firmware
        // 2.16.0 over the current 2.15.0.
        scope.firmwarePackage = File(firmwareZip(image).path!!)
        scope.update = DeviceUpdateInfo(sensorModel = "B810", currentFirmware = "2.15.0", serverFirmware = "2.16.0")

        // checkFirmwareUpdate must return the server's version before the download is started.
        assertEquals(Version("2.16.0"), await<Version?> { connection.checkFirmwareUpdate(it) }.getOrThrow())
        connection.startFirmwareDownload(force = false)

        assertEquals(UpdateState.FinishedState(null, null), runDfu().second.last())
        assertArrayEquals(image, tag.firmwareReceived())
    }

    @Test
    fun aFirmwareTheTagRefusesEndsTheUpdateWithAnError() {
        val connection = paired(scope())
        // A validation status the tag is set to report; the test expects the update to end in a
        // TransferException.
        tag.validationStatus = 5

        connection.updateFirmware(firmwareZip(ByteArray(100)), force = false)
        val states = runDfu().second

        assertTrue("$states", (states.last() as UpdateState.FinishedState).exception is DeviceException.TransferException)
        assertFalse(connection.isBonded())
    }

    @Test
    fun withoutBluetoothPermissionNoScanStarts() {
        val scope = scope(grantPermissions = false)
        TagRadio(tag)
        val started = LinkedBlockingQueue<Unit>()

        scope.scope.get<BluetoothScanner>().addListener(object : ScannerWrapperCallback {
            override fun onScanFailed(throwable: Throwable?) = Unit
            override fun onScanResults(results: List<ScanResult>) = Unit
            override fun onScanStarted() = started.put(Unit)
        }, direct)

        // Nothing may start within 500 ms, and the ranging manager must hold no listeners.
        assertNull(started.poll(500, TimeUnit.MILLISECONDS))
        assertTrue(scope.scope.get<BeaconRangingManager>().listeners.isEmpty())
    }

    @Test
    fun withoutBluetoothPermissionNothingConnects() {
        val manager = scope(grantPermissions = false).scope.get<BluetoothConnectionManager>()

        val failure = await { manager.connect(device(), callback = it) }.exceptionOrNull()

        assertTrue("$failure", failure is DriveKitException.PermissionException)
        // A refused connect leaves nothing pending.
        assertTrue(manager.getPendingConnectionsList().isEmpty())
    }
}
