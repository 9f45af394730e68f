/*
 * Manages the SDK's connections to its tags from connect to disconnect. connect checks the
 * permission, the adapter and the address, then, under the lock, makes a connection for the
 * device's type, parks it in the pending list with its callback and a timeout task, and starts it.
 * When the link comes up, onConnected moves it to the connected list, saves the device, notifies
 * listeners, answers the callback and asks the connection to pair. disconnectWithError removes a
 * connection from either list, stops it and fails a connect still waiting. All mutable state sits
 * behind one lock, while listeners, callbacks and connection calls run outside it.
 */
package com.telnono.drivekit.bluetooth.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.connection.BluetoothConnection
import com.telnono.drivekit.bluetooth.connection.gosun.GosunStartup
import com.telnono.drivekit.bluetooth.connection.tag.B810TagConnection
import com.telnono.drivekit.bluetooth.model.BleManagerState
import com.telnono.drivekit.bluetooth.model.BluetoothErrors
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo
import com.telnono.drivekit.bluetooth.scanner.ScanResult
import com.telnono.drivekit.bluetooth.scanner.scannerwrapper.ScannerWrapperCallback
import com.telnono.drivekit.common.DriveKitException
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.extensions.launch
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import org.koin.core.scope.Scope
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Keeps the SDK's connections to its tags: connects (each connection pairs once its link is up),
 * disconnects, remembers the tags connected once, follows the tags in range while scanning, and
 * tells its [BleManagerListener]s everything its connections report.
 */
class BluetoothConnectionManager : ListenedBy<BleManagerListener>, NetworkServiceListener, ScopedKoinComponent {

    override val listeners = SubscriptionsBag<BleManagerListener>()

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    private val scanner by lazy(ScannerKoinLazy(this, null, null))
    private val repository by lazy(RepositoryKoinLazy(this, null, null))
    private val networkService by lazy(NetworkKoinLazy(this, null, null))
    private val permissionChecker by lazy(BluetoothServiceKoinLazy(this, null, null))
    private val executor by lazy(ExecutorKoinLazy(this, null, null))

    /**
     * Guards state, scanning, both connection lists, the callback and timeout maps, and
     * proximityInfos.
     */
    private val lock = ReentrantLock()
    /**
     * A connection is in at most one of connections and pendingConnections: connect refuses a
     * device already in either list, and onConnected moves a connection only if it was still
     * pending.
     */
    private val connections = mutableListOf<BluetoothConnection>()
    private val pendingConnections = mutableListOf<BluetoothConnection>()
    /**
     * Both maps hold entries only while a connection is pending; onConnected and
     * disconnectWithError remove them together.
     */
    private val connectCallbacks = mutableMapOf<BluetoothConnection, (Result<Unit>) -> Unit>()
    private val connectTimeouts = mutableMapOf<BluetoothConnection, TimerTask>()
    /**
     * Tags seen by the current scan; emptied by stopScanning, so each scan starts with an empty
     * list.
     */
    private val proximityInfos = mutableListOf<ProximityInfo>()
    private var scanning = false

    /**
     * Reads and writes take the lock; being reentrant, it also lets start and stop set the state
     * inside their own withLock blocks.
     */
    var state = BleManagerState.IDLE
        get() = lock.withLock { field }
        private set(value) {
            lock.withLock { field = value }
        }

    /**
     * Bluetooth switched off drops every connection.
     */
    private val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only a switch to STATE_OFF acts; a missing extra reads as ERROR and is ignored like
            // any other state.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) != BluetoothAdapter.STATE_OFF) return
            Log.w("Bluetooth switched off", tag = LogTag.BLUETOOTH)
            listeners.forEachListener(SwitchedOffNotifier)
            (getConnectionsList() + getPendingConnectionsList()).forEach {
                disconnectWithError(it, BluetoothErrors.ManagerNotRunningError("Bluetooth switched off"))
            }
        }
    }

    private val scanCallback = object : ScannerWrapperCallback {
        override fun onScanFailed(throwable: Throwable?) {
            Log.w("Bluetooth scan failed: $throwable", tag = LogTag.BLUETOOTH)
        }

        override fun onScanResults(results: List<ScanResult>) = onDevicesInRange(results)

        override fun onScanStarted() {
            Log.d("Bluetooth scan started", tag = LogTag.BLUETOOTH)
        }
    }

    /**
     * Starts managing connections; listeners hear the state RUNNING.
     */
    fun start() {
        // Check and set happen under one lock, so when start is called twice at once only one call
        // subscribes and registers the receiver.
        lock.withLock {
            if (state == BleManagerState.RUNNING) return
            state = BleManagerState.RUNNING
        }
        networkService.subscribe(this, executor)
        ContextCompat.registerReceiver(
            scope.get<Context>(),
            adapterStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        listeners.forEachListener(StateChangedNotifier(BleManagerState.RUNNING))
    }

    /**
     * Stops scanning and closes every connection; listeners hear the state IDLE.
     */
    fun stop() {
        lock.withLock {
            // Returning when already IDLE keeps unregisterReceiver from running for a receiver
            // that was never registered, which Android rejects with an exception.
            if (state == BleManagerState.IDLE) return
            state = BleManagerState.IDLE
        }
        stopScanning()
        networkService.unsubscribe(this)
        scope.get<Context>().unregisterReceiver(adapterStateReceiver)
        (getConnectionsList() + getPendingConnectionsList()).forEach {
            // Pending connects fail with ManagerIdleError; connected ones just close and notify.
            disconnectWithError(it, BluetoothErrors.ManagerIdleError("Bluetooth connection manager stopped"))
        }
        listeners.forEachListener(StateChangedNotifier(BleManagerState.IDLE))
    }

    fun startScanning() {
        lock.withLock {
            // The flag makes repeated calls do nothing, so scanCallback is added to the scanner
            // only once.
            if (scanning) return
            scanning = true
        }
        scanner.addListener(scanCallback, executor)
    }

    fun stopScanning() {
        lock.withLock {
            if (!scanning) return
            scanning = false
            proximityInfos.clear()
        }
        scanner.removeListener(scanCallback)
    }

    /**
     * Opens a connection to [device]; [callback] hears when its link is up (the connection then
     * pairs) or why it is not.
     */
    fun connect(device: DeviceInfo, autoConnect: Boolean = device.autoConnect, callback: ((Result<Unit>) -> Unit)? = null) {
        // A no-op stands in for a missing callback, so every path below can answer the same way.
        val result: (Result<Unit>) -> Unit = callback ?: {}
        // Each check fails fast and stores nothing, so a refused connect leaves no trace in the
        // lists.
        if (!hasBluetoothPermission) {
            result(Result.failure(DriveKitException.PermissionException("bluetooth permission not granted")))
            return
        }
        val adapter = bluetoothManager().adapter
        if (adapter == null || !adapter.isEnabled) {
            result(Result.failure(BluetoothErrors.ManagerNotRunningError("Bluetooth is off")))
            return
        }
        val address = device.macAddress
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            result(Result.failure(BluetoothErrors.InvalidMacAddressError("Invalid address $address for $device")))
            return
        }
        // The duplicate check and the insert share one lock region, so two connects to one device
        // cannot both pass. The returns leave connect from inside withLock, which still unlocks
        // because withLock is inline with a finally.
        val connection = lock.withLock {
            when {
                connections.any(ConnectionMatchesDevice(device)) ->
                    return result(Result.failure(BluetoothErrors.DeviceStillConnectedError("$device is connected")))
                pendingConnections.any(ConnectionMatchesDevice(device)) ->
                    return result(Result.failure(BluetoothErrors.DeviceAlreadyConnectingError("$device is connecting")))
            }
            device.autoConnect = autoConnect
            createConnection(device, adapter).also { connection ->
                pendingConnections.add(connection)
                connectCallbacks[connection] = result
                // The task fires after getConnectTimeout(), 20000 ms, unless onConnected or
                // disconnectWithError cancels it first.
                connectTimeouts[connection] = delayedTask(getConnectTimeout(), ConnectionTimeoutTask(connection, this))
            }
        }
        // The hooks are set before start so nothing the connection reports is missed; onConnected
        // and onDisconnected are moved onto the executor.
        connection.dispatch = { notifier -> listeners.forEachListener(notifier) }
        connection.onConnected = { executor.launch { onConnected(connection) } }
        connection.onDisconnected = { executor.launch { onDisconnected(connection) } }
        Log.i("Connecting to device $device", tag = LogTag.BLUETOOTH)
        connection.start()
    }

    /**
     * Closes the connection to [device], if there is one.
     */
    fun disconnect(device: DeviceInfo, callback: ((Result<Unit>) -> Unit)? = null) {
        // Only connected connections are searched, so a device still connecting gets
        // DeviceNotConnectedError here.
        val connection = findConnection(device)
        if (connection == null) {
            callback?.invoke(Result.failure(BluetoothErrors.DeviceNotConnectedError("$device is not connected")))
            return
        }
        disconnectConnection(connection)
        callback?.invoke(Result.success(Unit))
    }

    fun disconnectConnection(connection: BluetoothConnection) =
        disconnectWithError(connection, BluetoothErrors.ConnectionCancelledError("Disconnected from ${connection.device}"))

    /**
     * Closes [connection]; a connect still waiting for it fails with [error].
     */
    fun disconnectWithError(connection: BleConnection, error: Throwable) {
        if (connection !is BluetoothConnection) return
        // Kotlin's infix or does not short-circuit, so both lists are always tried. The result is
        // false when the connection was already removed, so a later onDisconnected after a
        // disconnect neither stops the connection again nor notifies listeners again.
        val (callback, known) = lock.withLock {
            connectTimeouts.remove(connection)?.cancel()
            val known = connections.remove(connection) or pendingConnections.remove(connection)
            connectCallbacks.remove(connection) to known
        }
        if (!known) return
        Log.i("Disconnecting from device ${connection.device}: $error", tag = LogTag.BLUETOOTH)
        connection.stop()
        // Non-null only while the connection was pending; once connected, onConnected has already
        // answered and removed it.
        callback?.invoke(Result.failure(error))
        listeners.forEachListener(DisconnectedNotifier(connection))
    }

    /**
     * Disconnects [device] and forgets it.
     */
    fun removeDevice(device: DeviceInfo, callback: (Result<Unit>) -> Unit) {
        // Only a connected device is disconnected first. A failing delete reaches the callback,
        // but the disconnect is not undone.
        findConnection(device)?.let(::disconnectConnection)
        try {
            repository.deleteDevice(device.id)
            callback(Result.success(Unit))
        } catch (t: Throwable) {
            callback(Result.failure(t))
        }
    }

    /**
     * Tells the listeners that [device] was forgotten.
     */
    fun notifyDeviceForgotten(device: DeviceInfo) {
        listeners.forEachListener(ForgotForbiddenDeviceNotifier(device))
    }

    /**
     * Connects every remembered tag that is neither connected nor connecting.
     */
    fun connectStoredDevices() {
        // Devices are compared with DeviceInfo equality; each connect runs without a callback, so
        // its failures go unseen here.
        val busy = connectedDevices2 + pendingDevices
        getStoredDevices().filter { it !in busy }.forEach { connect(it) }
    }

    /**
     * The copy is taken under the lock, so callers can iterate it without holding the lock.
     */
    fun getConnectionsList(): List<BluetoothConnection> = lock.withLock { connections.toList() }

    fun getPendingConnectionsList(): List<BluetoothConnection> = lock.withLock { pendingConnections.toList() }

    fun getStoredDevices(): List<DeviceInfo> = repository.getAllDevices()

    fun findConnection(device: DeviceInfo): BluetoothConnection? =
        getConnectionsList().firstOrNull(ConnectionMatchesDevice(device))

    /**
     * Ids are compared ignoring case, e.g. "100a00ff" finds "100A00FF".
     */
    fun findConnectionById(id: String): BluetoothConnection? = getConnectionsList().firstOrNull { it.device.id.equals(id, true) }

    fun findStoredDeviceById(id: String): DeviceInfo? = repository.findDeviceById(id)

    val connectedDevices2: List<DeviceInfo>
        get() = getConnectionsList().map { it.device }

    val pendingDevices: List<DeviceInfo>
        get() = getPendingConnectionsList().map { it.device }

    /** The remembered tags */
    val devices: List<DeviceInfo>
        get() = getStoredDevices()

    fun hasConnections(): Boolean = getConnectionsList().isNotEmpty()

    fun hasActiveDevice(): Boolean = getConnectionsList().any { it.device.isTagReady() }

    fun hasAvailableDevice(): Boolean = getStoredDevices().any { it.isTagReady() }

    fun isAnyFirmwareUpdating(): Boolean = getConnectionsList().any { it.isBonded() }

    val isAnyConnectionBusy: Boolean
        get() = getConnectionsList().any { it.isBusy }

    val hasBluetoothPermission: Boolean
        get() = permissionChecker.hasPermissions()

    /**
     * Reads the stored copy by id, not the flag on the device passed in; false when the device is
     * not stored.
     */
    fun isPaired(device: DeviceInfo): Boolean = findStoredDeviceById(device.id)?.paired == true

    /**
     * The connected tag trips are detected with: a calibrated one free for work.
     */
    fun tripDetectionDevice(): DeviceInfo? =
        getConnectionsList().firstOrNull { it.device.isTagReady() && !it.isBusy }?.device

    override fun onNetworkServiceReceivedDeviceForbidden(userId: Long, deviceId: String?, cause: Throwable) {
        // Nothing happens when the id is null or names no stored device.
        val device = deviceId?.let(::findStoredDeviceById) ?: return
        Log.w("Forgetting device $device forbidden to user $userId", throwable = cause, tag = LogTag.BLUETOOTH)
        executor.launch { ForgetDevice(this, device).invoke() }
    }

    override fun onNetworkServiceUserDevicesSynchronized(devices: List<DeviceInfo>) {
        // An exception from one save stops the loop and reaches the caller, leaving the rest
        // unsaved.
        devices.forEach(repository::saveDevice)
    }

    private fun createConnection(device: DeviceInfo, adapter: BluetoothAdapter): BluetoothConnection {
        val peripheral = adapter.getRemoteDevice(device.macAddress)
        // The when is an expression over DeviceType, so a new type will not compile until it gets
        // a branch here.
        return when (device.type) {
            DeviceType.TAG_B810 -> B810TagConnection(device, peripheral, bluetoothManager(), adapter)
            DeviceType.TAG_GO_SUN -> GosunStartup(device, peripheral, bluetoothManager(), adapter)
        }
    }

    private fun bluetoothManager(): BluetoothManager =
        scope.get<Context>().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    private fun onConnected(connection: BluetoothConnection) {
        // A connection no longer pending, because it was disconnected or otherwise removed first,
        // is ignored, so a late link-up neither adds it nor answers its callback.
        val callback = lock.withLock {
            if (!pendingConnections.remove(connection)) return
            connectTimeouts.remove(connection)?.cancel()
            connections.add(connection)
            connectCallbacks.remove(connection)
        }
        try {
            // A failed save is only logged; the connection still counts as connected.
            repository.saveDevice(connection.device)
        } catch (t: Throwable) {
            Log.e("Failed to save device ${connection.device}", throwable = t, tag = LogTag.BLUETOOTH)
        }
        // Listeners hear of the link first, then the connect callback, and only then does pairing
        // begin.
        listeners.forEachListener(ConnectedNotifier(connection))
        callback?.invoke(Result.success(Unit))
        connection.pair()
    }

    private fun onDisconnected(connection: BluetoothConnection) {
        disconnectWithError(connection, BluetoothErrors.PeripheralDisconnectedError("${connection.device} disconnected"))
    }

    private fun onDevicesInRange(results: List<ScanResult>) {
        // Results without a device are skipped; a stored DeviceInfo with the same id replaces the
        // scanned one.
        val seen = results.mapNotNull { result -> result.device?.let { ProximityInfo(findStoredDeviceById(it.id) ?: it, result.rssi, result.timestamp) } }
        val snapshot = lock.withLock {
            // Each sighting replaces the entries MatchDriverIdFilter matches for it, then
            // IsOlderThanFilter prunes the list, and a copy is handed to the listeners outside the
            // lock.
            seen.forEach { info ->
                proximityInfos.removeAll(MatchDriverIdFilter(info))
                proximityInfos.add(info)
            }
            proximityInfos.removeAll(IsOlderThanFilter)
            proximityInfos.toList()
        }
        listeners.forEachListener(ProximityInfoNotifier(snapshot))
    }

    companion object {
        /**
         * 20 s gives 20000 ms; DISCONNECT_TIMEOUT likewise gives 30000 ms.
         */
        private val CONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(20)
        private val DISCONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(30)

        /** How long a connect may wait for the link to come up */
        fun getConnectTimeout(): Long = CONNECT_TIMEOUT

        /** How long a tag not seen again still counts as in range */
        fun getDisconnectTimeout(): Long = DISCONNECT_TIMEOUT
    }
}
