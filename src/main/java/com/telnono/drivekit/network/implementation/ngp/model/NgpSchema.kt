package com.telnono.drivekit.network.implementation.ngp.model

import com.telnono.drivekit.common.Identifiable

/**
 * The sub-type of an NGP event; its id fills the sub-type slot of the keys built with buildKey.
 */
enum class NgpSchema(private val value: Int) : Identifiable {
    /**
     * getId returns the constructor number, not the ordinal, so constants can be reordered;
     * changing a number changes every key built from it.
     */
    CHUNK(1),
    OFFLINE(2),
    START(3),
    END(4),
    MAX(5),
    APPROX_START(6),
    HARSH_ACCELERATION(7),
    HARD_BRAKING(8),
    CORNERING(9),
    SPRINTING(10),
    NORMAL(11),
    MINI(12),
    CRASH(13),
    CRASH_HISTORICAL(14),
    AWAKE(15),
    CALL_HANDHELD(16),
    CALL_HANDSFREE(17),
    HANDLING(18),
    UNLOCK(19),
    DEVICE_INFO(20),
    SENSOR_INFO(21),
    DEVICE_CALIBRATION(22),
    UPDATE_CONFIGURATION(23),
    ACCELEROMETER_FAIL(24),
    LOW_DEVICE_BATTERY(25),
    MEMORY_FAIL(26),
    DATE_OUT_OF_SYNC(27),
    NTP_OUT_OF_SYNC(28),
    ROOT_PERMISSION(29);

    override fun getId(): Int = value
}
