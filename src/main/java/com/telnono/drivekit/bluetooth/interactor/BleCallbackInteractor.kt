package com.telnono.drivekit.bluetooth.interactor

import android.bluetooth.BluetoothGattCharacteristic
import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.model.BleFrame
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.drivekit.bluetooth.model.BleTarget

/**
 * Reads one characteristic of a tag as a [T], and hears its values, through [processor].
 *
 * @param T The type the characteristic's bytes stand for.
 */
interface BleCallbackInteractor<T> : GattOperations<T>, GattTarget {

    val processor: BleProcessor

    /**
     * Both point back at this interactor, so the inherited discoverServices finds the service
     * declared here.
     */
    override val gatt: BleProcessor
        get() = processor

    override val target: GattTarget
        get() = this

    /**
     * A throw here becomes a failed Result in read and onResult rather than reaching the caller.
     */
    fun decode(data: ByteArray): T

    /**
     * Read-only characteristics have no encoding.
     */
    fun encode(value: T): ByteArray = throw UnsupportedOperationException("${characteristic.name} can't be written")

    /**
     * Always discovers this interactor's own characteristic, even where read is given another one.
     */
    fun discoverCharacteristics(priority: BleTarget = BleTarget.DEFAULT, callback: (Result<BluetoothGattCharacteristic>) -> Unit) =
        processor.discoverCharacteristic(service, characteristic, priority, callback)

    /**
     * Reads [characteristic] (this interactor's unless told) unless [policy] accepts the cached
     * value; the bytes are decoded as a [T].
     */
    fun read(
        characteristic: BleGattEntity = this.characteristic,
        policy: BleFrame = BleFrame.NotCached,
        priority: BleTarget = BleTarget.DEFAULT,
        callback: (Result<T>) -> Unit
    ) = processor.read(characteristic, policy, priority) { result -> callback(result.mapCatching(::decode)) }

    /**
     * The cache policy comes from type; the priority stays DEFAULT.
     */
    fun readVersion(type: BleFrame.Type, callback: (Result<T>) -> Unit) = read(policy = type.frame, callback = callback)

    /**
     * Reads the value back from the tag, never from the cache.
     */
    fun discoverWithPolicyIfNew(priority: BleTarget = BleTarget.DEFAULT, callback: (Result<T?>) -> Unit) =
        read(policy = BleFrame.NotCached, priority = priority, callback = callback)

    /**
     * [observer] gets every value read or notified from now on.
     */
    fun onResult(observer: (Result<T>) -> Unit) =
        processor.observe(characteristic) { bytes -> observer(runCatching { decode(bytes) }) }

    /**
     * Writes [value] once and, when written, hands it to the observers as the latest value.
     */
    fun writeNotifying(value: T, priority: BleTarget = BleTarget.DEFAULT, callback: (Result<Unit>) -> Unit) {
        // Encoding comes first, so a value that can't be encoded, or a read-only interactor, fails
        // the callback without any write.
        val bytes = runCatching { encode(value) }.getOrElse { return callback(Result.failure(it)) }
        processor.write(characteristic, priority, bytes) { result ->
            result.onSuccess { processor.publish(characteristic, bytes) }
            // Observers get the written bytes, on success only, before the caller hears the
            // result.
            callback(result)
        }
    }

    fun writeWithoutResponse(value: T, priority: BleTarget = BleTarget.DEFAULT, callback: (Result<Unit>) -> Unit) {
        try {
            // encode runs as an argument, so its exception is caught below; failures of the write
            // itself arrive through callback.
            processor.writeWithoutResponse(characteristic, priority, encode(value), callback)
        } catch (t: Throwable) {
            callback(Result.failure(t))
        }
    }
}
