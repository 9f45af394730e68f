/*
 * Packages one firmware-update check for a device as a function returning DeviceUpdateInfo,
 * binding the device with its current and server versions.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.octokit.common.Version

private class VersionedBluetoothQuery(
    val service: NgpNetworkService,
    val device: DeviceInfo,
    val currentVersion: Version,
    val serverVersion: Version,
) : () -> DeviceUpdateInfo
{
    // No result is stored here, so every invoke calls checkFirmwareUpdate again.
    override operator fun invoke(): DeviceUpdateInfo = service.checkFirmwareUpdate(device, currentVersion, serverVersion)

}
