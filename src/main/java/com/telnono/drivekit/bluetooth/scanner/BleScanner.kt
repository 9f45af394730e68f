/*
 * Turns platform scan callbacks into lists of BluetoothScanResult for every subscribed listener.
 * start() begins an unfiltered low-latency scan and stop() ends it, both guarded by the isScanning
 * flag. A scan failure also clears the flag, so start() can run again. The Bluetooth adapter is
 * looked up from the DriveKit scope's Context on each call.
 */
package com.telnono.drivekit.bluetooth.scanner

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.extensions.toBluetoothScanResult
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import org.koin.core.scope.Scope
import android.bluetooth.le.ScanResult as PlatformScanResult

/**
 * Scans for Bluetooth LE advertisements with the phone's own scanner, without beacon ranging, and
 * hands what it sees to its [ScanListener]s as [BluetoothScanResult]s.
 */
@SuppressLint("MissingPermission")
class BleScanner : ListenedBy<ScanListener>, ScopedKoinComponent {

    override val listeners = SubscriptionsBag<ScanListener>()

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    @Volatile
    var isScanning = false
        private set

    /**
     * One callback object is kept so that stopScan gets the same instance startScan was given.
     */
    private val callback = object : ScanCallback() {
        // Single results go down the batch path, so listeners always receive a list.
        override fun onScanResult(callbackType: Int, result: PlatformScanResult) = onBatchScanResults(listOf(result))

        override fun onBatchScanResults(results: List<PlatformScanResult>) {
            val found = results.map { it.toBluetoothScanResult() }
            listeners.forEachListener { it.onScanResults(found) }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.w("Bluetooth LE scan failed: $errorCode", tag = LogTag.SCANNER)
            isScanning = false
            listeners.forEachListener { it.onScanFailed(errorCode) }
        }
    }

    fun start() {
        if (isScanning) return
        // A null scanner means there is no adapter or Bluetooth is off; the flag then stays false.
        val scanner = adapter()?.bluetoothLeScanner
        if (scanner == null) {
            Log.w("Bluetooth LE scan not started: bluetooth is off", tag = LogTag.SCANNER)
            return
        }
        // Set before startScan, so a failure reported through the callback can clear it.
        isScanning = true
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
    }

    fun stop() {
        if (!isScanning) return
        // Cleared even when the adapter is gone, so a later start() is not blocked.
        isScanning = false
        adapter()?.bluetoothLeScanner?.stopScan(callback)
    }

    private fun adapter() =
        (scope.get<Context>().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
}
