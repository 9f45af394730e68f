package com.telnono.drivekit.storage.entities

/**
 * The stored type of a driving event; [value] equals the constant's name.
 */
enum class ActivityType(val value: String) {
    ACCELERATION("ACCELERATION"),
    BRAKING("BRAKING"),
    CORNERING("CORNERING"),
    SWERVE("SWERVE"),
    DRIVE("DRIVE"),
    PARK("PARK");

    fun code(): String = value

    companion object {
        /**
         * entries follows declaration order, so SWERVE comes before DRIVE and PARK.
         */
        fun allTypes(): List<ActivityType> = entries.toList()
    }
}
