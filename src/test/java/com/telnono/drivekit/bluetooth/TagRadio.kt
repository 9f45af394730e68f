package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.platform.app.InstrumentationRegistry
import devices.TagDevice
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Carries a [TagDevice]'s radio over Robolectric's Bluetooth shadows: a GATT connection opened to
 * the tag's address discovers its services, reaches it with reads and writes, and hears its
 * notifications. The link comes up shortly after connectGatt, as a real one would. Characteristics
 * in [mute] get no answer.
 */
class TagRadio(val tag: TagDevice, val mute: Set<UUID> = emptySet()) {

    /**
     * One daemon thread carries every delayed answer, so answers keep the order they were sent in,
     * arrive off the test thread, and never keep the JVM alive.
     */
    private val air = Executors.newSingleThreadScheduledExecutor { Thread(it, "air").apply { isDaemon = true } }

    val context: Context = InstrumentationRegistry.getInstrumentation().targetContext
    val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device = adapter.getRemoteDevice(tag.address)

    init {
        shadowOf(adapter).setEnabled(true)
        // Every connectGatt to this address passes through link, so each new connection is wired
        // to the tag again.
        shadowOf(device).setGattConnectionInterceptor { gatt -> link(gatt) }
    }

    private fun link(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        tag.services.forEach(shadow::addDiscoverableService)
        tag.notifyingCharacteristics.forEach(shadow::allowCharacteristicNotification)
        val client = shadow.gattCallback
        // The client's own callback is wrapped, so the tag sees each read and write before the
        // client hears of it.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                client.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = client.onServicesDiscovered(gatt, status)

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // A muted characteristic never reaches the tag or the client, so a read of it
                // waits for ever.
                if (characteristic.uuid in mute) return
                tag.onRead(characteristic)
                @Suppress("DEPRECATION")
                client.onCharacteristicRead(gatt, characteristic, status)
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (characteristic.uuid in mute) return
                tag.onWrite(characteristic, characteristic.value)
                client.onCharacteristicWrite(gatt, characteristic, status)
            }

            @Suppress("DEPRECATION")
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                // Only the exact enable value turns notifications on; the disable value or any
                // other turns them off.
                tag.onNotifications(descriptor.characteristic, descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                // the answer comes over the air, a moment after the write call has returned
                air.schedule({ client.onDescriptorWrite(gatt, descriptor, status) }, 20, TimeUnit.MILLISECONDS)
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = client.onMtuChanged(gatt, mtu, status)
        })
        // The tag pushes notifications through this.
        tag.link = { characteristic, value ->
            // what arrives is a copy: the tag's own characteristic may be in a client's hands
            val received = BluetoothGattCharacteristic(characteristic.uuid, characteristic.properties, characteristic.permissions).apply { setValue(value) }
            client.onCharacteristicChanged(gatt, received, value)
        }
        tag.unlink = { shadow.notifyDisconnection(tag.address) }
        // Posted to the air thread, so the connection is reported after connectGatt has returned.
        air.execute { shadow.notifyConnection(tag.address) }
    }
}
