package com.telnono.drivekit.bluetooth.scanner

import com.telnono.drivekit.bluetooth.connection.tag.BeaconIdCodec
import com.telnono.drivekit.bluetooth.model.DeviceType

/**
 * Hears a [BleScanner]. Its companion reads tag advertisements: an iBeacon frame (Apple's
 * manufacturer data, type 02 15) whose proximity UUID starts with B8 10, then the major and minor.
 */
interface ScanListener {

    fun onScanResults(results: List<BluetoothScanResult>)

    fun onScanFailed(errorCode: Int)

    companion object {
        private const val MANUFACTURER_DATA = 0xFF
        private const val FRAME_SIZE = 25

        // False for null bytes or for an advertisement without a tag frame.
        fun isBeacon(bytes: ByteArray?): Boolean = frameOf(bytes) != null

        // Offsets count from the company id: 2 id bytes, type 02 15, the 16-byte UUID, then the
        // major at 20 and the minor at 22, big-endian.
        fun majorOf(bytes: ByteArray): Int = uint16(requireFrame(bytes), 20)

        fun minorOf(bytes: ByteArray): Int = uint16(requireFrame(bytes), 22)

        fun deviceIdOf(bytes: ByteArray): String = BeaconIdCodec.encode(majorOf(bytes), minorOf(bytes))

        /**
         * Majors up to 0x7FF are given to B810 tags, higher ones to Gosun tags.
         */
        fun deviceTypeOf(major: Int): DeviceType = if (major < 0x800) DeviceType.TAG_B810 else DeviceType.TAG_GO_SUN

        // Throws IllegalArgumentException when the bytes hold no tag frame.
        private fun requireFrame(bytes: ByteArray): ByteArray =
            requireNotNull(frameOf(bytes)) { "not a tag advertisement" }

        /**
         * The manufacturer data (from its company id on) of the advertisement's tag frame, or null.
         */
        private fun frameOf(bytes: ByteArray?): ByteArray? {
            if (bytes == null) return null
            var index = 0
            while (index < bytes.size) {
                val length = bytes[index].toInt() and 0xFF
                // A zero length ends the advertisement, and a record running past the end is
                // rejected.
                if (length == 0 || index + length >= bytes.size) return null
                val type = bytes[index + 1].toInt() and 0xFF
                // length counts the type byte, so length - 1 is the data size; 25 bytes reach past
                // the minor at offset 22.
                if (type == MANUFACTURER_DATA && length - 1 >= FRAME_SIZE) {
                    val data = bytes.copyOfRange(index + 2, index + 1 + length)
                    if (isTagFrame(data)) return data
                }
                // Skips the length byte plus length bytes to reach the next record.
                index += length + 1
            }
            return null
        }

        private fun isTagFrame(data: ByteArray): Boolean =
            data[0] == 0x4C.toByte() && data[1] == 0x00.toByte() &&
                data[2] == 0x02.toByte() && data[3] == 0x15.toByte() &&
                data[4] == 0xB8.toByte() && data[5] == 0x10.toByte()

        // Big-endian, so the bytes 0x01 0x2C give 300.
        private fun uint16(data: ByteArray, offset: Int): Int =
            ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
    }
}
