/*
 * Converts between the stored DeviceEntity and the Bluetooth DeviceInfo model and renames fields
 * along the way. activated becomes autoConnect, primary becomes paired, firmware and hardware
 * become the version fields, and lastSeen becomes lastSyncTime. The device type goes through the
 * TagTypeMapping functions.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.bluetooth.model.DeviceInfo

/**
 * Fields are mapped by position, not name: major holds signalStrength, minor batteryLevel,
 * proximityId holds name, firstSeen holds lastSeenTime. Keep both directions in step.
 */
internal fun DeviceEntity.toDeviceModel(): DeviceInfo =
    DeviceInfo(
        id = id,
        type = type.toBluetoothTag(),
        signalStrength = major,
        batteryLevel = minor,
        name = proximityId,
        macAddress = macAddress,
        calibrated = calibrated,
        autoConnect = activated,
        paired = primary,
        firmwareVersion = firmware,
        hardwareVersion = hardware,
        lastSeenTime = firstSeen,
        lastSyncTime = lastSeen
    )

/**
 * requireNotNull throws IllegalArgumentException with "missing mac address" when macAddress is
 * null, because the entity's macAddress column is non-null. A DeviceInfo without a MAC address
 * therefore cannot be stored.
 */
internal fun DeviceInfo.toDeviceEntity(): DeviceEntity =
    DeviceEntity(
        id = id,
        type = type.toEntity(),
        major = signalStrength,
        minor = batteryLevel,
        macAddress = requireNotNull(macAddress) { "missing mac address" },
        proximityId = name,
        calibrated = calibrated,
        activated = autoConnect,
        primary = paired,
        firmware = firmwareVersion,
        hardware = hardwareVersion,
        firstSeen = lastSeenTime,
        lastSeen = lastSyncTime
    )
