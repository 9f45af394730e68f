package com.telnono.drivekit.bluetooth.model

import com.telnono.octokit.common.Version

/**
 * Device information
 */
data class DeviceInfo(
    var id: String,
    var type: DeviceType,
    var signalStrength: Int,
    var batteryLevel: Int,
    var name: String?,
    var macAddress: String?,
    var calibrated: Boolean = false,
    var autoConnect: Boolean = false,
    var paired: Boolean = false,
    var firmwareVersion: Version? = null,
    var hardwareVersion: Version? = null,
    var lastSeenTime: Long,
    var lastSyncTime: Long,
) {
    /**
     * A tag seen in a beacon advertisement. Its fields go where the stored form keeps them: the
     * major in signalStrength, the minor in batteryLevel, the tag name (the beacon's proximity UUID)
     * in name, the first detection in lastSeenTime and the last in lastSyncTime.
     */
    constructor(
        deviceId: String,
        type: DeviceType,
        major: Int,
        minor: Int,
        mac: String,
        tagName: String?,
        lastUpdate: Long,
        firstDetection: Long
    ) : this(
        id = deviceId,
        type = type,
        signalStrength = major,
        batteryLevel = minor,
        name = tagName,
        macAddress = mac,
        lastSeenTime = firstDetection,
        lastSyncTime = lastUpdate
    )

    /**
     * Returns true if [type] is a tag and it's calibrated
     * @see isTagModel
     */
    fun isTagReady() = isTagModel() && isTagCalibrated()

    val isPaired: Boolean get() = paired

    /**
     * Returns true if [type] is [DeviceType.TAG_B810] or [DeviceType.TAG_GO_SUN]
     */
    fun isTagModel() = type in listOf(DeviceType.TAG_B810, DeviceType.TAG_GO_SUN)

    /**
     * Returns true if
     * [type] is TAG
     * and
     * [calibrated]
     */
    fun isTagCalibrated() = isTagCapable() && calibrated

    /**
     * Returns true if
     * [type] is TAG
     */
    fun isTagCapable() = type in listOf(DeviceType.TAG_B810, DeviceType.TAG_GO_SUN)

    /**
     * Only the id, ignoring case, and the type decide equality, so the same tag with a new battery
     * level, signal or sync time still counts as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceInfo) return false

        return id.uppercase() == other.id.uppercase()
                && this.type == other.type
    }

    /**
     * This when is an expression over every DeviceType, so adding an enum value will not compile
     * until it is mapped to a family here.
     */
    fun getDeviceKind() =
        when (type) {
            DeviceType.TAG_B810, DeviceType.TAG_GO_SUN -> DeviceFamily.TAG
        }

    override fun hashCode(): Int {
        // Ids compare case-insensitively in equals
        var result = id.uppercase().hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    /**
     * Prints only identity fields plus the calibration flag for tags; name and MAC address are
     * left out.
     */
    override fun toString(): String {
        var s = "(type=$type, id=$id"
        when (getDeviceKind()) {
            DeviceFamily.TAG -> s += ", calibrated=$calibrated"
        }

        s += ")"
        return s
    }
}
