/*
 * Ranges nearby beacons and fans the results out to registered callbacks. The first addListener
 * call while idle looks up the Bluetooth system service and adapter and calls startScan. If the
 * adapter is missing or disabled, the scan is marked pending and started later from the
 * ACTION_STATE_CHANGED receiver once the adapter is on. Ranged beacons come in through
 * beaconCallback, are deduplicated by address, pruned by age and sent to every listener. Removing
 * the last listener stops ranging and resets to IDLE. All mutable state is shared under one
 * ReentrantLock.
 */
package com.telnono.drivekit.bluetooth.scanner.scannerwrapper

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.telnono.drivekit.bluetooth.BluetoothPermissionChecker
import com.telnono.drivekit.bluetooth.manager.BeaconRangingManager
import com.telnono.drivekit.bluetooth.manager.BeaconScanListener
import com.telnono.drivekit.bluetooth.scanner.ScanResult
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.extensions.scanResultOrNull
import com.telnono.drivekit.extensions.toScanResult
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.service.DriveKitService
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.extensions.launch
import org.altbeacon.beacon.Beacon
import org.koin.core.component.inject
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * This class provides a wrapper around the bluetooth scanner
 */
internal class BluetoothScanner : ScopedKoinComponent {

    /**
     * Public read-only view of the staleness window, 25 seconds, so 25000 ms.
     */
    companion object {
        val beaconTimeoutMillis: Long
            get() = BEACON_TIMEOUT_MILLIS

        private val BEACON_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(25)
    }

    /**
     * Set when startScan finds no usable adapter. The receiver starts the scan once the adapter
     * reports STATE_ON, and it is cleared on a real start or when the last listener leaves.
     */
    private var scanPending: Boolean = false
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var leScanner: BluetoothLeScanner? = null
    /**
     * Must be reentrant: locked code calls startScan, getState, setState and addBeacon, which take
     * this lock again.
     */
    private val lock: Lock = ReentrantLock()

    @Suppress("LeakingThis")

    private val serialExecutor: SerialExecutor by inject()
    private val permissionChecker: BluetoothPermissionChecker by inject()

    val beaconManager: BeaconRangingManager by inject()

    /**
     * list of valid beacons that we can obtain from the ranging from the SDK
     */
    private val beacons: MutableList<Beacon> = mutableListOf()
    /**
     * Each callback is held together with the executor it was subscribed with.
     */
    private val listeners = ListenerRegistry()

    /** The current scanner state, guarded by [lock]. */
    private var state: ScannerState = ScannerState.IDLE

    /**
     * Starts a pending scan once bluetooth is turned on and fails every listener
     * when bluetooth is turned off.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or one without an action is ignored.
            val action = intent?.action ?: return
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                lock.withLock {
                    // Only restarts when a scan is pending, so an ON broadcast during normal
                    // scanning does not start ranging twice.
                    if (bluetoothAdapter?.state == BluetoothAdapter.STATE_ON && scanPending) {
                        startScan()
                    }
                    // On OFF, every listener gets onScanFailed(null) before the registry is
                    // emptied. IDLE makes the next addListener look up the adapter again.
                    if (bluetoothAdapter?.state == BluetoothAdapter.STATE_OFF) {
                        notifyError()
                        listeners.listeners.clear()
                        setState(ScannerState.IDLE)
                    }
                }
            }
        }
    }

    fun startScan() {
        lock.withLock {
            // A null adapter covers the case where addListener has not yet stored one, or
            // removeListener has cleared it.
            if (bluetoothAdapter == null || bluetoothAdapter?.isEnabled == false) {
                Log.d(text = "Bluetooth scan delayed because bluetooth service is still pending start", tag = LogTag.SCANNER)
                scanPending = true
                ContextCompat.registerReceiver(scope.get<Context>(), stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
            } else {
                scanPending = false
                ContextCompat.registerReceiver(
                    scope.get<Context>(),
                    stateReceiver,
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                DriveKitService.startWithAction("ACTION.BLUETOOTH_SCAN")
                // Ranging callbacks are delivered on serialExecutor and then handled under the
                // lock.
                beaconManager.subscribe(beaconCallback, serialExecutor)
                beaconManager.startRanging()
                setState(ScannerState.SCANNING)
                // Only listeners already subscribed get this; later ones are told directly in
                // addListener.
                notifyScanStarted()
            }
        }
    }

    private val beaconCallback = object : BeaconScanListener {
        override fun onBeaconsRanged(beacons: List<Beacon>) {
            this.updateBeacons(beacons)
        }

        // A beacon without scan data is skipped; the rest of the update still runs.
        fun updateBeacons(list: List<Beacon>) {
            lock.withLock {
                list.forEach { beacon ->
                    beacon.scanResultOrNull() ?: return@forEach
                    addBeacon(beacon)
                }
                // The list sent afterwards holds every retained beacon, not just this batch. For
                // example, one last ranged 10 s ago is still reported until the 25 s window
                // passes.
                removeStaleBeacons()
                notifyBeaconsFound(beacons.map { beacon -> beacon.toScanResult() })
            }
        }
    }

    /**
     * Remove beacons for which the time stamp of the most recent detection is older than
     * beaconTimeoutMillis milliseconds.
     */
    fun removeStaleBeacons() {
        lock.withLock {
            // Applies isOlderThan with the 25000 ms timeout to each beacon's last cycle detection
            // timestamp.
            this.beacons.removeAll { it.lastCycleDetectionTimestamp.isOlderThan(BluetoothScanner.beaconTimeoutMillis) }
        }
    }

    fun getState(): ScannerState {
        // The value is returned from inside withLock, so the lock is released on return.
        lock.withLock { return state }
    }

    fun addListener(listener: ScannerWrapperCallback, executor: Executor) {
        // The subscription happens later on serialExecutor, so addListener returns before the
        // listener is registered.
        serialExecutor.launch {

            lock.withLock {
                // Without permissions the listener is never subscribed and receives no callback at
                // all.
                if (permissionChecker.hasPermissions().not()) {
                    Log.v(
                        text = "Not starting bluetooth scan because bluetooth permission is not granted",
                        tag = LogTag.SCANNER
                    )
                    return@withLock
                }

                listeners.subscribe(listener, executor)

                // notify state to new subscriber, preventing
                // it missed started scan event some time in the past
                if (getState() != ScannerState.IDLE) {
                    // Reports a scan that started before this subscription, on the listener's own
                    // executor.
                    executor.launch { listener.onScanStarted() }
                } else {
                    // if bluetooth service was not launched, if has to be created and wait
                    // until the event BluetoothAdapter.STATE_ON
                    val manager =
                        (scope.get<Context>().getSystemService(Context.BLUETOOTH_SERVICE)
                            ?: throw UnsupportedOperationException("service ${Context.BLUETOOTH_SERVICE} not found")) as BluetoothManager

                    // If the service is absent, an UnsupportedOperationException is thrown inside
                    // the executor task, not to the caller of addListener.
                    this.bluetoothManager = manager
                    this.bluetoothAdapter = manager.adapter
                    this.leScanner = this.bluetoothAdapter?.bluetoothLeScanner

                    // Runs under the same lock; reentrancy lets startScan lock again.
                    startScan()
                }
            }
        }
    }

    /**
     * Fails the given listener and unsubscribes it. When no listener is left, ranging is
     * stopped and the scanner goes back to idle.
     */
    fun removeListener(listener: ScannerWrapperCallback) {
        lock.withLock {
            // The listener is told before it is unsubscribed, because notifyListenerError only
            // reaches listeners still in the registry.
            notifyListenerError(listener)
            listeners.unsubscribe(listener)

            if (listeners.listeners.isEmpty()) {
                // Ranging is only torn down while the adapter is on. If it is off, the OFF
                // broadcast path has already failed everyone.
                if (bluetoothAdapter?.state == BluetoothAdapter.STATE_ON) {
                    beaconManager.unsubscribe(beaconCallback)
                    beaconManager.stopRanging()
                }

                scanPending = false
                // Clearing the adapter forces the next first listener to look up the system
                // service again.
                bluetoothAdapter = null
                bluetoothManager = null

                setState(ScannerState.IDLE)
            }
        }
    }

    fun addBeacon(beacon: Beacon) {
        lock.withLock {
            // Keyed by bluetoothAddress: a re-ranged beacon replaces its older entry, keeping one
            // entry per address.
            beacons.removeAll { it.bluetoothAddress == beacon.bluetoothAddress }
            beacons.add(beacon)
        }
    }

    fun notifyBeaconsFound(list: List<ScanResult>) {
        // Walks the registry's subscription bag, so each callback is reached through the executor
        // it registered with.
        listeners.listeners.forEachListener { it.onScanResults(list) }
    }

    fun notifyListenerError(listener: ScannerWrapperCallback, error: Throwable? = null) {
        // Only the callback equal to the given listener gets onScanFailed; others are untouched.
        listeners.listeners.forEachListener { if (it == listener) it.onScanFailed(error) }
    }

    fun notifyError(error: Throwable? = null) {
        listeners.listeners.forEachListener { it.onScanFailed(error) }
    }

    fun notifyScanStarted() {
        listeners.listeners.forEachListener { it.onScanStarted() }
    }

    fun setState(value: ScannerState) {
        // Locked so getState readers on other threads see the latest value.
        lock.withLock { state = value }
    }
}
