package com.telnono.drivekit.bluetooth

import android.os.Looper
import com.telnono.drivekit.bluetooth.manager.BeaconRangingManager
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.bluetooth.scanner.ScanResult
import com.telnono.drivekit.bluetooth.scanner.scannerwrapper.BluetoothScanner
import com.telnono.drivekit.bluetooth.scanner.scannerwrapper.ScannerWrapperCallback
import com.telnono.drivekit.di.DriveKitDependencies
import devices.TagDevice
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TagJobsTest {

    private val tag = TagDevice("C0:FF:EE:00:00:02", major = 0x12, minor = 0x34, batteryLevel = 27)
    private val direct = Executor { it.run() }
    private val found = LinkedBlockingQueue<List<ScanResult>>()
    private val started = LinkedBlockingQueue<Unit>()
    private val scanListener = object : ScannerWrapperCallback {
        override fun onScanFailed(throwable: Throwable?) = Unit
        override fun onScanResults(results: List<ScanResult>) = found.put(results)
        override fun onScanStarted() = started.put(Unit)
    }

    @After
    fun tearDown() {
        DriveKitDependencies.closeScope()
    }

    @Test
    fun aTagIsFoundByBeaconScan() {
        val scope = TagScope()
        val radio = TagRadio(tag)
        scope.scope.get<BluetoothScanner>().addListener(scanListener, direct)
        val beaconManager = BeaconManager.getInstanceForApplication(scope.context)
        val ranged = beaconManager.getRegionViewModel(Region("B810.regionID", null, null, null)).rangedBeacons
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!ranged.hasActiveObservers()) Thread.sleep(20)
        }

        ranged.value = listOf(beaconManager.beaconParsers.single().fromScanData(tag.advertisement(), -61, radio.device, System.currentTimeMillis()))

        val device = found.poll(5, TimeUnit.SECONDS)!!.single().device!!
        assertEquals(listOf("1012" + "0034", DeviceType.TAG_B810, tag.address), listOf(device.id, device.type, device.macAddress))
    }

    @Test
    fun withoutBluetoothPermissionNoScanStarts() {
        val scope = TagScope(grantPermissions = false)
        TagRadio(tag)

        scope.scope.get<BluetoothScanner>().addListener(scanListener, direct)

        assertNull(started.poll(500, TimeUnit.MILLISECONDS))
        assertTrue(scope.scope.get<BeaconRangingManager>().listeners.isEmpty())
    }
}
