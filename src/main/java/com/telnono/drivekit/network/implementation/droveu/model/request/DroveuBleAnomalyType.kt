/*
 * Kinds of tag fault that a Droveu anomaly report can name.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

enum class DroveuBleAnomalyType {
    ACCELEROMETER_FAIL,
    LOW_DEVICE_BATTERY,
    DEVICE_CALIBRATION,
    MEMORY_FAIL
}
