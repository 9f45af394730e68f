/*
 * Holds one firmware update record: the device, its current firmware and the server's firmware,
 * kept as strings and parsed to Version only when asked. Equality and hashing cover all six
 * fields.
 */
package com.telnono.drivekit.bluetooth.model

import com.telnono.octokit.common.toVersion

data class DeviceUpdateInfo(
    var operationId: String? = null,
    var sensorModel: String? = null,
    var device: DeviceInfo? = null,
    var currentFirmware: String,
    var serverFirmware: String,
    var downloadUrl : String? = null
) {
    override fun hashCode(): Int {
        // Kotlin's nullable hashCode gives 0 for null, so a record whose optional fields are all
        // null still hashes.
        var result = operationId.hashCode()
        result = 31 * result + sensorModel.hashCode()
        // Uses DeviceInfo's own hashCode, built from the uppercased id and the type, so it stays
        // consistent with the device check in equals.
        result = 31 * result + device.hashCode()
        result = 31 * result + currentFirmware.hashCode()
        result = 31 * result + serverFirmware.hashCode()
        result = 31 * result + downloadUrl.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceUpdateInfo) return false
        if (operationId != other.operationId) return false
        if (sensorModel != other.sensorModel) return false
        // DeviceInfo equality ignores id case and every field but the type, so records for "ab12"
        // and "AB12" of one type can still match here.
        if (device != other.device) return false
        if (currentFirmware != other.currentFirmware) return false
        if (serverFirmware != other.serverFirmware) return false
        if (downloadUrl != other.downloadUrl) return false
        return true
    }

    /**
     * Parses the string on each call, with no caching.
     */
    fun getCurrentVersion() = currentFirmware.toVersion()
    fun getServerVersion() = serverFirmware.toVersion()
}
