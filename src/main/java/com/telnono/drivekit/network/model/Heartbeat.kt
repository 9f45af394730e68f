/*
 * Pairs device information with BLE devices so both can be logged as one record.
 */
package com.telnono.drivekit.network.model

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * State of the phone and its BLE devices, logged periodically.
 */
data class Heartbeat(
    val deviceInformation: HBDeviceInformation,
    val bleDevices: List<HBBleInformation>
) {
    /**
     * Puts five deviceInformation fields and the BLE device count on one line.
     */
    fun getShortInfo(): String =
        "mode=${deviceInformation.mode}, environment=${deviceInformation.environment}, " +
            "battery=${deviceInformation.batteryLevelStr} ${deviceInformation.batteryState}, " +
            "dataUsage=${deviceInformation.networkDataUsage.bytes} B, bleDevices=${bleDevices.size}"

    /**
     * The heartbeat as JSON.
     */
    fun getFullInfo(): String = adapter.toJson(this)

    companion object {
        // Created on first use, then shared by every heartbeat; the reflective Kotlin factory
        // needs no generated adapters.
        private val adapter by lazy {
            Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build().adapter(Heartbeat::class.java)
        }
    }
}
