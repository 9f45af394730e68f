package com.telnono.drivekit.bluetooth.connection.tag

/**
 * Status codes a tag notifies about its accelerometer (LIS3DH) and its crash memory, one byte
 * each; a code the SDK does not know is UNKNOWN.
 */
enum class DeviceModel(val value: UByte) {
    LIS3DH_WAIT_CALIBRATION(0x01u),
    LIS3DH_CRASH_DETECT(0x02u),
    LIS3DH_MINI_CRASH_DETECT(0x03u),
    CRASH_BUFFER_NOTIFY_OFF(0x04u),
    MEMORY_DOWNLOAD_STARTED(0x05u),
    MEMORY_DOWNLOAD_TERMINATED(0x06u),
    MEMORY_DOWNLOAD_WAIT_CMD(0x07u),
    MEMORY_DOWNLOAD_TIMEOUT(0x08u),
    MEMORY_DOWNLOAD_ABORT(0x09u),
    CRASH_BUFFER_DOWNLOAD_SAVING_IN_PROGRESS(0x0Au),
    /**
     * 0xFF is the fallback code and must not be given to a real status.
     */
    UNKNOWN(0xFFu);

    companion object {
        /**
         * Every entry in declaration order, UNKNOWN included.
         */
        fun all(): List<DeviceModel> = entries
    }
}
