package com.telnono.drivekit.bluetooth.model

/**
 * How a tag sends its crash buffer: STANDARD sends one 14-byte chunk a packet, ALTERNATIVE three
 * chunk slices in a 20-byte packet.
 */
enum class TransmissionMode {
    STANDARD,
    /**
     * Parsing must take each 20-byte packet apart into its three slices.
     */
    ALTERNATIVE
}
