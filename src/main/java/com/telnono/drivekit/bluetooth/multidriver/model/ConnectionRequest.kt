/*
 * Holds a request to connect to one device, stamped at creation; it expires once requestedAt plus
 * the millisecond timeout is past.
 */
package com.telnono.drivekit.bluetooth.multidriver.model

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.getIso8601
import com.telnono.octokit.extensions.isPast

import java.util.concurrent.TimeUnit

data class ConnectionRequest(
    val device: DeviceInfo,
    val requestedAt: Long = now(),
    val timeout: Long,
) {
    /**
     * Checked anew on each call, so one request turns expired with time alone.
     */
    fun isExpired() = requestedAt.plus(timeout).isPast()

    val expiresAt get() = requestedAt.plus(timeout)

    val deviceRef: DeviceInfo get() = device

    override fun toString(): String =
        "ConnectionRequest(device=${device.id}, timeout=${TimeUnit.MILLISECONDS.toSeconds(timeout)}, expireAt=${requestedAt.plus(timeout).getIso8601()})"
}
