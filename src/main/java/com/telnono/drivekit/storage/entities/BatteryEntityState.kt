package com.telnono.drivekit.storage.entities

/**
 * The stored charge state of a battery reading; [value] equals the constant's name.
 */
enum class BatteryEntityState(val value: String) {
    /**
     * value is set apart from the name, so keep both equal when renaming.
     */
    CHARGING("CHARGING"),
    UNPLUGGED("UNPLUGGED"),
    FULL("FULL")
}
