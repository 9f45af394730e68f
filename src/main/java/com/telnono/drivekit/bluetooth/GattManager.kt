/*
 * Runs GATT reads, writes, service discovery and notification switches for one connection, one at
 * a time on serialExecutor. Each operation goes through perform, which stores a Pending under the
 * lock, starts the Android call and blocks. The block ends when the matching GattCallback event
 * completes the Pending, when the connection drops, or when the timeout passes. Values that are
 * read, written, notified or published are kept in cache by characteristic UUID; read and the
 * IfNew writes consult that cache, and the values are passed to observers. Until attach gives a
 * gatt, operations fail with GattNotConnectedError.
 */
package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.telnono.drivekit.bluetooth.model.BleCacheRecord
import com.telnono.drivekit.bluetooth.model.BleFrame
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.drivekit.bluetooth.model.BleTarget
import com.telnono.drivekit.bluetooth.model.DeviceError
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.octokit.executors.PrioritySerialExecutor
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.launchCatchingOn
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The [BleProcessor] of one connection. It hears the connection's GATT events through
 * [gattProvider] and works on the gatt given to [attach]. An operation waits for its answer at most
 * [operationTimeoutMillis]; every failed operation is also handed to [onFailure].
 */
class GattManager(
    private val gattProvider: GattCallbackDispatcher,
    private val operationTimeoutMillis: Long = OPERATION_TIMEOUT_MILLIS,
    private val onFailure: (Throwable) -> Unit
) : BleProcessor {

    override val serialExecutor = PrioritySerialExecutor(SerialExecutor.sharedPool)

    /**
     * The one operation in flight. complete or fail releases its latch, after which perform reads
     * result.
     */
    private class Pending(val request: BleRequest) {
        val latch = CountDownLatch(1)
        var result: Result<ByteArray?> = Result.success(null)

        // Any status other than GATT_SUCCESS becomes a NoValueError naming it; a status of 5, for
        // example, gives the message GATT status 5.
        fun complete(status: Int, value: ByteArray?) {
            result = if (status == BluetoothGatt.GATT_SUCCESS) {
                Result.success(value)
            } else {
                Result.failure(DeviceError.NoValueError("GATT status $status"))
            }
            latch.countDown()
        }

        fun fail(error: Throwable) {
            result = Result.failure(error)
            latch.countDown()
        }
    }

    private val lock = ReentrantLock()
    private var gatt: GattConnection? = null
    private var pending: Pending? = null
    private var suspended = false
    /**
     * Holds the last known value per characteristic UUID, whether it was read, notified, written
     * or published.
     */
    private val cache = ConcurrentHashMap<UUID, BleCacheRecord>()
    private val observers = ConcurrentHashMap<UUID, CopyOnWriteArrayList<(ByteArray) -> Unit>>()

    private val callback = object : GattCallback() {
        override fun onConnectionStateChanged(gatt: GattConnection?, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                lock.withLock {
                    // A disconnect of another device is ignored, and a null connection is treated
                    // as this one.
                    if (gatt == null || gatt.device.address == this@GattManager.gatt?.device?.address) {
                        this@GattManager.gatt = null
                        // Wakes a waiting perform at once instead of letting it run to the
                        // timeout.
                        pending?.fail(DeviceError.GattNotConnectedError())
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: GattConnection?, status: Int) {
            // A pending ConnectRequest is always a service discovery, so no match test is needed.
            complete<BleRequest.ConnectRequest>(status, null) { true }
        }

        override fun onCharacteristicRead(gatt: GattConnection?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            val value = gatt?.characteristicValue ?: return
            val uuid = characteristic?.uuid ?: return
            // Only a read this manager was waiting for, and that succeeded, is cached and passed
            // to observers. An answer that arrives after a timeout finds no pending operation and
            // is dropped.
            if (complete<BleRequest.ReadCharacteristicRequest>(status, value) { it.uuid == uuid } && status == BluetoothGatt.GATT_SUCCESS) {
                // Copied so the cache does not share the array the connection handed over.
                val copy = value.copyOf()
                serialExecutor.execute({ store(uuid, copy) }, BleTarget.HIGH.value)
            }
        }

        override fun onCharacteristicWrite(gatt: GattConnection, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            complete<BleRequest.WriteCharacteristicRequest>(status, value) { it.uuid == characteristic.uuid }
        }

        override fun onDescriptorWrite(gatt: GattConnection, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {
            val uuid = descriptor.characteristic?.uuid ?: return
            complete<BleRequest.NotificationRequest>(status, value) { it.uuid == uuid }
        }

        // Notifications match no pending operation; they only update the cache and the observers.
        override fun onCharacteristicChanged(gatt: GattConnection, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            val copy = value.copyOf()
            serialExecutor.execute({ store(characteristic.uuid, copy) }, BleTarget.HIGH.value)
        }
    }

    init {
        // Registered once, at construction, so events can arrive even before attach.
        gattProvider.addCallback(callback)
    }

    /**
     * Works on [gatt] from now on; values cached from an earlier gatt are dropped.
     */
    fun attach(gatt: GattConnection) {
        lock.withLock {
            this.gatt = gatt
            // Cleared so that read and the IfNew writes never rely on bytes from another
            // connection.
            cache.clear()
        }
    }

    fun detach() {
        lock.withLock {
            gatt = null
            // Wakes any perform waiting on the old connection with GattNotConnectedError.
            pending?.fail(DeviceError.GattNotConnectedError())
        }
    }

    /**
     * Asks the link for a fast connection at HIGH and a balanced one otherwise.
     */
    fun setPriority(priority: BleTarget) {
        val connectionPriority = if (priority == BleTarget.HIGH) {
            BluetoothGatt.CONNECTION_PRIORITY_HIGH
        } else {
            BluetoothGatt.CONNECTION_PRIORITY_BALANCED
        }
        // With no gatt attached, the request is skipped.
        lock.withLock { gatt }?.requestConnectionPriority(connectionPriority)
    }

    /**
     * While suspended, every operation fails with GattDisabledError.
     */
    fun setSuspended(value: Boolean) {
        lock.withLock { suspended = value }
    }

    fun isSuspended(): Boolean = lock.withLock { suspended }

    override fun discoverService(service: BleGattEntity, priority: BleTarget, callback: (Result<BluetoothGattService>) -> Unit) {
        // Queued at the caller's priority. The lookup may block this executor while services are
        // discovered.
        serialExecutor.execute({
            deliver(callback, findService(service, priority))
        }, priority.value)
    }

    override fun discoverCharacteristic(
        service: BleGattEntity,
        characteristic: BleGattEntity,
        priority: BleTarget,
        callback: (Result<BluetoothGattCharacteristic>) -> Unit
    ) {
        serialExecutor.execute({
            deliver(callback, findService(service, priority).mapCatching { it.characteristicOf(characteristic) })
        }, priority.value)
    }

    override fun read(characteristic: BleGattEntity, policy: BleFrame, priority: BleTarget, callback: (Result<ByteArray>) -> Unit) {
        // The cache check runs on the caller's thread. Whether a record is fresh is up to policy,
        // judged from the time the record was inserted.
        val cached = cache[characteristic.uuid]
        if (cached != null && policy.isFresh(cached.insertedOn)) {
            deliver(callback, Result.success(cached.data))
            return
        }
        serialExecutor.execute({
            // A successful read that has no value still fails, as NoValueError.
            val result = findCharacteristic(characteristic, priority).mapCatching { target ->
                perform(BleRequest.ReadCharacteristicRequest(characteristic.uuid, priority)) { it.readCharacteristic(target) }
                    .getOrThrow() ?: throw DeviceError.NoValueError()
            }
            deliver(callback, result)
        }, priority.value)
    }

    override fun write(characteristic: BleGattEntity, priority: BleTarget, value: ByteArray, callback: (Result<Unit>) -> Unit) =
        enqueueWrite(characteristic, priority, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback)

    override fun writeIfNew(characteristic: BleGattEntity, priority: BleTarget, value: ByteArray, callback: (Result<Unit>) -> Unit) {
        // Compares against the last known value, whether it came from a read, a notification, a
        // write or a publish. For example, two writeIfNew calls with the same bytes write once,
        // and the second succeeds from the cache.
        if (isLatest(characteristic, value)) {
            ExecutorResultCallback(this, callback).invoke(Result.success(Unit))
        } else {
            write(characteristic, priority, value, callback)
        }
    }

    override fun writeWithoutResponse(characteristic: BleGattEntity, priority: BleTarget, value: ByteArray, callback: ((Result<Unit>) -> Unit)?) {
        // These two checks throw on the caller's thread instead of reaching callback. write, by
        // contrast, reports the same conditions as failures through its callback.
        if (isSuspended()) throw DeviceError.GattDisabledError()
        if (lock.withLock { gatt } == null) throw DeviceError.GattNotConnectedError()
        enqueueWrite(characteristic, priority, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, callback)
    }

    override fun writeWithoutResponseIfNew(characteristic: BleGattEntity, priority: BleTarget, value: ByteArray, callback: ((Result<Unit>) -> Unit)?) {
        if (isLatest(characteristic, value)) {
            ExecutorResultCallback(this, callback).invoke(Result.success(Unit))
        } else {
            writeWithoutResponse(characteristic, priority, value, callback)
        }
    }

    override fun setNotifying(characteristic: BleGattEntity, enabled: Boolean, priority: BleTarget, callback: (Result<Unit>) -> Unit) {
        serialExecutor.execute({
            val result = findCharacteristic(characteristic, priority).mapCatching { target ->
                val descriptor = target.getDescriptor(CLIENT_CONFIGURATION_DESCRIPTOR)
                    ?: throw DeviceError.FeatureNotSupportedError("${characteristic.name} does not notify")
                val value = if (enabled) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                }
                // Notifications need both the local flag and the descriptor write. && skips the
                // write when the flag cannot be set, and a write status other than GATT_SUCCESS
                // counts as not started. The answer arrives through onDescriptorWrite.
                perform(BleRequest.NotificationRequest(characteristic.uuid, priority, enabled)) {
                    it.setCharacteristicNotification(target, enabled) &&
                        it.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
                }.getOrThrow()
                Unit
            }
            ExecutorResultCallback(this, callback).invoke(result)
        }, priority.value)
    }

    override fun observe(characteristic: BleGattEntity, observer: (ByteArray) -> Unit) {
        // Observers are kept per UUID and appended, so adding the same one twice calls it twice.
        observers.getOrPut(characteristic.uuid) { CopyOnWriteArrayList() }.add(observer)
    }

    override fun publish(characteristic: BleGattEntity, value: ByteArray) {
        // Queued at the executor's default priority and stored as given, without a copy.
        serialExecutor.execute { store(characteristic.uuid, value) }
    }

    private fun enqueueWrite(
        characteristic: BleGattEntity,
        priority: BleTarget,
        value: ByteArray,
        writeType: Int,
        callback: ((Result<Unit>) -> Unit)?
    ) {
        serialExecutor.execute({
            val result = findCharacteristic(characteristic, priority).mapCatching { target ->
                perform(BleRequest.WriteCharacteristicRequest(characteristic.uuid, priority)) {
                    it.writeCharacteristic(target, value, writeType) == BluetoothGatt.GATT_SUCCESS
                }.getOrThrow()
                // The value is cached only after the write succeeded, and as a copy, so later
                // changes to the caller's array do not alter it.
                cache[characteristic.uuid] = BleCacheRecord(value.copyOf())
                Unit
            }
            ExecutorResultCallback(this, callback).invoke(result)
        }, priority.value)
    }

    /**
     * Runs on the serial executor: starts [request] with [start] and waits for its answer.
     */
    private fun perform(request: BleRequest, start: (GattConnection) -> Boolean): Result<ByteArray?> {
        val operation = Pending(request)
        // pending is set before start runs, so an answer that arrives on another thread before
        // start returns still finds it.
        val gatt = lock.withLock {
            // withLock is inline, so these returns leave perform itself and release the lock.
            if (suspended) return fail(DeviceError.GattDisabledError())
            val gatt = gatt ?: return fail(DeviceError.GattNotConnectedError())
            pending = operation
            gatt
        }
        return try {
            // Neither start nor the wait holds the lock, so GATT events can take the lock to
            // complete or fail the operation. A false start fails at once. Otherwise the wait ends
            // on the answer, or after operationTimeoutMillis (10 seconds by default) with
            // TimeoutError.
            if (!start(gatt)) {
                fail(DeviceError.ResourceNotValidError("${request.javaClass.simpleName} was not started"))
            } else if (!operation.latch.await(operationTimeoutMillis, TimeUnit.MILLISECONDS)) {
                fail(DeviceError.TimeoutError("${request.javaClass.simpleName} got no answer"))
            } else {
                // A failed answer, such as a bad status, is reported to onFailure here; the other
                // failures reach it through fail.
                operation.result.onFailure(onFailure)
            }
        } catch (t: Throwable) {
            fail(t)
        } finally {
            // Cleared only if it is still this operation; a GATT answer that comes later finds no
            // pending operation and is ignored.
            lock.withLock { if (pending === operation) pending = null }
        }
    }

    /**
     * Every failure made here reaches onFailure before it is returned.
     */
    private fun fail(error: Throwable): Result<ByteArray?> {
        onFailure(error)
        return Result.failure(error)
    }

    /**
     * Completes the pending operation only if it is of type R and matches, and the returned value
     * tells the caller whether it did. A read answer that arrives while a write is pending, for
     * example, leaves the write waiting.
     */
    private inline fun <reified R : BleRequest> complete(status: Int, value: ByteArray?, matches: (R) -> Boolean): Boolean =
        lock.withLock {
            val operation = pending ?: return false
            val request = operation.request as? R ?: return false
            if (!matches(request)) return false
            operation.complete(status, value)
            true
        }

    private fun findService(service: BleGattEntity, priority: BleTarget): Result<BluetoothGattService> {
        val gatt = lock.withLock { gatt } ?: return Result.failure(DeviceError.GattNotConnectedError())
        // Services already discovered on this connection are used without a GATT round trip.
        gatt.services.firstOrNull { it.uuid == service.uuid }?.let { return Result.success(it) }
        // Service discovery runs as the connect request: it opens the tag's services to the queue.
        return perform(BleRequest.ConnectRequest(priority)) { it.discoverServices(); true }.mapCatching {
            gatt.services.firstOrNull { it.uuid == service.uuid }
                ?: throw DeviceError.ResourceNotFoundError("${service.name} not found")
        }
    }

    private fun findCharacteristic(characteristic: BleGattEntity, priority: BleTarget): Result<BluetoothGattCharacteristic> {
        val gatt = lock.withLock { gatt } ?: return Result.failure(DeviceError.GattNotConnectedError())
        // Searches every service rather than one named service. If two services hold the UUID, the
        // first one in services order wins.
        gatt.characteristicOrNull(characteristic)?.let { return Result.success(it) }
        return perform(BleRequest.ConnectRequest(priority)) { it.discoverServices(); true }.mapCatching {
            gatt.characteristicOrNull(characteristic)
                ?: throw DeviceError.ResourceNotFoundError("${characteristic.name} not found")
        }
    }

    private fun GattConnection.characteristicOrNull(characteristic: BleGattEntity): BluetoothGattCharacteristic? =
        services.firstNotNullOfOrNull { it.getCharacteristic(characteristic.uuid) }

    private fun BluetoothGattService.characteristicOf(characteristic: BleGattEntity): BluetoothGattCharacteristic =
        getCharacteristic(characteristic.uuid) ?: throw DeviceError.ResourceNotFoundError("${characteristic.name} not found")

    /**
     * True only when a cached value exists and holds the same bytes. With no cache entry, the
     * write goes ahead.
     */
    private fun isLatest(characteristic: BleGattEntity, value: ByteArray): Boolean =
        cache[characteristic.uuid]?.data?.contentEquals(value) == true

    private fun store(uuid: UUID, value: ByteArray) {
        cache[uuid] = BleCacheRecord(value)
        // Observers run in turn, and one that throws is logged while the rest still run.
        // CopyOnWriteArrayList iterates over a snapshot, so an observer added meanwhile is first
        // called with the next value.
        observers[uuid]?.forEach { observer ->
            try {
                observer(value)
            } catch (t: Throwable) {
                Log.e("Observer of $uuid failed", throwable = t, tag = LogTag.BLUETOOTH, target = LogTarget.CONSOLE)
            }
        }
    }

    private fun <T> deliver(callback: (Result<T>) -> Unit, result: Result<T>) {
        serialExecutor.launchCatchingOn(callback) { callback(result) }
    }

    companion object {
        /** Longest wait for the answer to one GATT operation */
        val OPERATION_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10)

        /** Descriptor that switches a characteristic's notifications on and off */
        val CLIENT_CONFIGURATION_DESCRIPTOR: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
