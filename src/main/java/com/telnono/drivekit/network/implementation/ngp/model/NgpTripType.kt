package com.telnono.drivekit.network.implementation.ngp.model

import com.telnono.drivekit.common.Identifiable

/**
 * The kind of an NGP trip event; its id fills the type slot of the keys built with buildKey.
 */
enum class NgpTripType(private val value: Int) : Identifiable {
    TRIP(1),
    ACC(2),
    AAC(3),
    SPD(4),
    CRASH(5),
    DIST_EVENT(6),
    TIME(7),
    DEVICE_STATE(8),
    POS(9),
    ALARM(10);

    /**
     * The id is the constructor number, not the ordinal, so reordering the constants keeps every
     * id.
     */
    override fun getId(): Int = value
}
