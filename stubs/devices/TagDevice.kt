package devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import com.telnono.drivekit.bluetooth.connection.tag.DeviceModel
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Stands in for the tag the SDK pairs with: a Bluetooth LE accelerometer tag that advertises as an
 * iBeacon and serves its GATT table. It answers by characteristic: reads give the value it holds,
 * writes change what it holds, and it notifies on the characteristics a client switched on. What it
 * sends goes to [link], set by whatever carries its radio (Robolectric's Bluetooth shadows in the
 * tests). It sends only what it is told to, or what a write asks of it: a calibration start makes
 * it send [restSamples] samples at rest. Its bootloader takes firmware over Nordic's legacy DFU.
 */
class TagDevice(
    val address: String,
    val major: Int,
    val minor: Int,
    batteryLevel: Int = 80,
    firmwareVersion: String = "2.15.0",
    hardwareVersion: String = "1.0.0",
    var restSamples: Int = 20,
    /** A tag locked with a PIN of its own keeps it whatever PIN is written */
    private val lockedPin: Int? = null,
) {
    /** Where notifications go: the characteristic and the value sent. */
    @Volatile
    var link: ((BluetoothGattCharacteristic, ByteArray) -> Unit)? = null

    /** Every speed written to the tag, in the order written */
    val speedsWritten = CopyOnWriteArrayList<Int>()

    /** Every calibration command written to the tag */
    val calibrationCommands = CopyOnWriteArrayList<Int>()

    /** Every command written to the crash memory: a mode (0), a chunk id, the ACK (-1) or abort (-2) */
    val crashCommands = CopyOnWriteArrayList<Int>()

    /** Chunk ids the tag fails to send the first time it sends its crash memory */
    val lostChunks = CopyOnWriteArrayList<Int>()

    /** The status the bootloader answers a validation with: 1 is success, 5 a CRC error */
    @Volatile
    var validationStatus: Int = 1

    /** Where a reset goes: the radio drops the link. */
    @Volatile
    var unlink: (() -> Unit)? = null

    /** The status word the tag gives back once diagnostics are asked for */
    @Volatile
    var diagnosticStatus: Int = 0

    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "tag-$address").apply { isDaemon = true } }
    private val notifyingOn = CopyOnWriteArrayList<UUID>()
    private var clockOffsetSeconds = 0L
    private var crashMemory: List<ByteArray> = emptyList()
    private val image = java.io.ByteArrayOutputStream()
    private var dfuPhase = 0
    private var imageSize = 0
    private var receiptInterval = 0
    private var packetsReceived = 0

    private val battery = readable(ServiceDefinitions.BatteryService.Characteristic.BatteryLevel().uuid, byteArrayOf(batteryLevel.toByte()))
    private val firmware = readable(ServiceDefinitions.DeviceInformationServiceDefinition.Characteristics.FirmwareInfoCharacteristic().uuid, firmwareVersion.toByteArray())
    private val hardware = readable(ServiceDefinitions.DeviceInformationServiceDefinition.Characteristics.HardwareInfoCharacteristic().uuid, hardwareVersion.toByteArray())
    private val pin = writable(ServiceDefinitions.B810Config.Characteristic.B810SecurityPinBuilder().build(), short(lockedPin ?: 0))
    private val dateTime = writable(ServiceDefinitions.B810Config.B810SecurityPinFactory.DateTimeCharacteristicV1().uuid, int(0))
    private val status = notifying(ServiceDefinitions.B810Config.B810SecurityPinFactory.DateTimeCharacteristicV2().uuid)
    private val speed = writable(ServiceDefinitions.B810Config.Characteristic.CurrentSpeed().uuid, short(0), noResponse = true)
    private val accelerometer = notifying(ServiceDefinitions.MemsService.Characteristic.AccelerometerData().uuid)
    private val calibration = writable(ServiceDefinitions.MemsService.Characteristic.AccelerometerCalibration().uuid, byteArrayOf(0))
    private val crashId = writable(ServiceDefinitions.MemoryService.Characteristic.ReqSpecificCrashId().uuid, short(0))
    private val eventId = writable(ServiceDefinitions.MemoryService.Characteristic.ReqSpecificEventId().uuid, short(0))
    private val events = notifying(ServiceDefinitions.MemoryService.Characteristic.EventBufferDataITA().uuid)
    private val crashBuffer = notifying(ServiceDefinitions.MemoryService.Characteristic.CrashBufferData().uuid)
    private val thresholds = writable(ServiceDefinitions.DrivingService.Characteristic.CrashTriggerThresholds().uuid, ByteArray(12))
    private val thresholdsRetrofit = writable(ServiceDefinitions.DrivingService.Characteristic.CrashThresholdRetrofit().uuid, ByteArray(8))
    private val dfuControlPoint = notifying(DFU_CONTROL_POINT, writable = true)
    private val dfuPacket = writable(DFU_PACKET, ByteArray(0), noResponse = true)
    /** The bootloader's DFU version (0.8); a client clearing its copy before a read gets it again */
    private val dfuVersion = object : BluetoothGattCharacteristic(DFU_VERSION, PROPERTY_READ, PERMISSION_READ) {
        override fun setValue(value: ByteArray?): Boolean = super.setValue(value ?: short(8))
    }.apply { setValue(short(8)) }

    val services: List<BluetoothGattService> = listOf(
        service(ServiceDefinitions.BatteryService.uuid, battery),
        service(ServiceDefinitions.DeviceInformationServiceDefinition.deviceInformationService.uuid, firmware, hardware),
        service(ServiceDefinitions.B810Config.uuid, pin, dateTime, status, speed),
        service(ServiceDefinitions.MemsService.uuid, accelerometer, calibration),
        service(ServiceDefinitions.MemoryService.uuid, crashId, eventId, events, crashBuffer),
        service(ServiceDefinitions.DrivingService.uuid, thresholds, thresholdsRetrofit),
        service(DFU_SERVICE, dfuControlPoint, dfuPacket, dfuVersion),
    )

    /** The characteristics a client may switch notifications on for */
    val notifyingCharacteristics: List<BluetoothGattCharacteristic> = listOf(status, accelerometer, events, crashBuffer, dfuControlPoint)

    val pinValue: Int
        get() = value(pin).short.toInt() and 0xFFFF

    /**
     * The advertisement: flags, then Apple's iBeacon frame with the tag's proximity UUID, major and
     * minor (big-endian) and its 1 m power.
     */
    fun advertisement(): ByteArray = ByteBuffer.allocate(30).order(ByteOrder.BIG_ENDIAN).apply {
        put(byteArrayOf(0x02, 0x01, 0x06, 0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15))
        val proximity = UUID.fromString(PROXIMITY_UUID)
        putLong(proximity.mostSignificantBits)
        putLong(proximity.leastSignificantBits)
        putShort(major.toShort())
        putShort(minor.toShort())
        put((-59).toByte())
    }.array()

    /** A client wrote [value] to [characteristic]; the tag acts on it. */
    fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        characteristic.setValue(value)
        when (characteristic.uuid) {
            pin.uuid -> lockedPin?.let { pin.setValue(short(it)) }
            speed.uuid -> speedsWritten.add(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF)
            dateTime.uuid -> clockOffsetSeconds = uint(value) - nowSeconds()
            eventId.uuid -> eventId.setValue(short(diagnosticStatus))
            dfuControlPoint.uuid -> onDfuCommand(value)
            dfuPacket.uuid -> onDfuPacket(value)
            crashId.uuid -> onCrashCommand(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).short.toInt())
            calibration.uuid -> {
                val command = value[0].toInt()
                calibrationCommands.add(command)
                if (command == 1) sendRestSamples()
            }
        }
    }

    /** A client switched notifications of [characteristic] on or off. */
    fun onNotifications(characteristic: BluetoothGattCharacteristic, enabled: Boolean) {
        if (enabled) notifyingOn.addIfAbsent(characteristic.uuid) else notifyingOn.remove(characteristic.uuid)
    }

    /** Whether a client switched on the notifications of the characteristic [uuid] */
    fun isNotifying(uuid: UUID): Boolean = uuid in notifyingOn

    /** A client is about to read [characteristic]; the clock is read live. */
    fun onRead(characteristic: BluetoothGattCharacteristic) {
        if (characteristic.uuid == dateTime.uuid) dateTime.setValue(int(nowSeconds() + clockOffsetSeconds))
    }

    fun sendSample(x: Int, y: Int, z: Int) =
        send(accelerometer, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort(x.toShort()).putShort(y.toShort()).putShort(z.toShort()).array())

    /**
     * An event from the tag's buffer: its type code, position, heading and speed fields and its
     * time in seconds.
     */
    fun sendEvent(type: Int, timestampSeconds: Long, heading: Int = 0, speed: Int = 0) =
        send(events, ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put(type.toByte())
            .putShort(0).putShort(0).putShort(0).putShort(heading.toShort()).putShort(speed.toShort())
            .putInt(timestampSeconds.toInt()).array())

    fun sendStatus(status: DeviceModel) = send(this.status, byteArrayOf(status.value.toByte()))

    /**
     * The tag detects a crash and keeps [memory] (601 chunks of 12 bytes; the last one starts with
     * the crash time in seconds) until a client downloads it.
     */
    fun crash(memory: List<ByteArray>, status: DeviceModel = DeviceModel.LIS3DH_CRASH_DETECT) {
        crashMemory = memory
        sendStatus(status)
    }

    /**
     * The memory download: a mode command sends every chunk (id and 12 bytes) then waits for
     * commands; a chunk id sends that chunk again; the ACK ends the download.
     */
    private fun onCrashCommand(command: Int) {
        crashCommands.add(command)
        when {
            command == 0 && crashMemory.isNotEmpty() -> {
                sendStatus(DeviceModel.MEMORY_DOWNLOAD_STARTED)
                crashMemory.indices.forEach { index -> if (index + 1 !in lostChunks) sendChunk(index + 1) }
                sendStatus(DeviceModel.MEMORY_DOWNLOAD_WAIT_CMD)
            }
            command > 0 && command <= crashMemory.size -> sendChunk(command)
            command == -1 -> sendStatus(DeviceModel.MEMORY_DOWNLOAD_TERMINATED)
        }
    }

    /** The firmware image the bootloader received */
    fun firmwareReceived(): ByteArray = synchronized(image) { image.toByteArray() }

    /**
     * Legacy DFU control point: start (then the image sizes come as a packet), init packet start
     * and end, packet receipt interval, receive image, validate, activate and reset, reset.
     */
    private fun onDfuCommand(value: ByteArray) {
        when (value[0].toInt()) {
            0x01 -> dfuPhase = 0x01
            0x02 -> if (value.getOrNull(1)?.toInt() == 1) dfuRespond(0x02, 1) else dfuPhase = 0x02
            0x08 -> receiptInterval = (value[1].toInt() and 0xFF) or ((value[2].toInt() and 0xFF) shl 8)
            0x03 -> {
                dfuPhase = 0x03
                packetsReceived = 0
                synchronized(image) { image.reset() }
            }
            0x04 -> dfuRespond(0x04, validationStatus)
            0x05, 0x06 -> radio.schedule({ unlink?.invoke() }, 50, TimeUnit.MILLISECONDS)
        }
    }

    private fun onDfuPacket(value: ByteArray) {
        when (dfuPhase) {
            0x01 -> {
                imageSize = ByteBuffer.wrap(value, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int
                dfuPhase = 0
                dfuRespond(0x01, 1)
            }
            0x03 -> {
                val received = synchronized(image) { image.write(value); image.size() }
                packetsReceived++
                if (received >= imageSize) {
                    dfuPhase = 0
                    dfuRespond(0x03, 1)
                } else if (receiptInterval > 0 && packetsReceived % receiptInterval == 0) {
                    send(dfuControlPoint, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(0x11).putInt(received).array())
                }
            }
        }
    }

    private fun dfuRespond(opCode: Int, status: Int) = send(dfuControlPoint, byteArrayOf(0x10, opCode.toByte(), status.toByte()))

    private fun sendChunk(id: Int) =
        send(crashBuffer, ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).putShort(id.toShort()).put(crashMemory[id - 1]).array())

    private fun sendRestSamples() {
        repeat(restSamples) { index ->
            radio.schedule({ sendSample(0, 0, 1000) }, 20L * (index + 1), TimeUnit.MILLISECONDS)
        }
    }

    private fun send(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        radio.execute {
            if (characteristic.uuid in notifyingOn) {
                // the control point's own value is the one a client writes
                if (characteristic !== dfuControlPoint) characteristic.setValue(value)
                link?.invoke(characteristic, value)
            }
        }
    }

    private fun value(characteristic: BluetoothGattCharacteristic): ByteBuffer =
        ByteBuffer.wrap(characteristic.value).order(ByteOrder.LITTLE_ENDIAN)

    private fun nowSeconds() = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

    companion object {
        const val PROXIMITY_UUID = "B810736B-11FC-85C3-1762-80DF658F0B31"

        private val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val DFU_SERVICE: UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123")
        private val DFU_CONTROL_POINT: UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123")
        private val DFU_PACKET: UUID = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123")
        private val DFU_VERSION: UUID = UUID.fromString("00001534-1212-EFDE-1523-785FEABCD123")

        private fun short(value: Int) = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort()).array()

        private fun int(value: Long) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.toInt()).array()

        private fun uint(value: ByteArray) = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL

        private fun readable(uuid: UUID, value: ByteArray) =
            BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
                .apply { setValue(value) }

        private fun writable(uuid: UUID, value: ByteArray, noResponse: Boolean = false) = BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_READ or
                if (noResponse) BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE else BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
        ).apply { setValue(value) }

        private fun notifying(uuid: UUID, writable: Boolean = false) = BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                if (writable) BluetoothGattCharacteristic.PROPERTY_WRITE else 0,
            BluetoothGattCharacteristic.PERMISSION_READ or if (writable) BluetoothGattCharacteristic.PERMISSION_WRITE else 0
        ).apply {
            setValue(ByteArray(0))
            addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE))
        }

        private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }
    }
}
