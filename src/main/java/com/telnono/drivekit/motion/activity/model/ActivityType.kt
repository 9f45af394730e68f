package com.telnono.drivekit.motion.activity.model

import com.google.android.gms.location.DetectedActivity

/**
 * Activity of the device's user.
 */
enum class ActivityType {
    UNKNOWN,
    STATIONARY,
    WALKING,
    RUNNING,
    CYCLING,
    AUTOMOTIVE;

    companion object {
        // Huawei ActivityIdentificationData values
        private const val HMS_VEHICLE = 100
        private const val HMS_BIKE = 101
        private const val HMS_FOOT = 102
        private const val HMS_STILL = 103
        private const val HMS_OTHERS = 104
        private const val HMS_WALKING = 107
        private const val HMS_RUNNING = 108

        /**
         * Maps a Google DetectedActivity type; tilting and unknown codes give null.
         */
        fun fromGms(type: Int): ActivityType? = when (type) {
            DetectedActivity.IN_VEHICLE -> AUTOMOTIVE
            DetectedActivity.ON_BICYCLE -> CYCLING
            // ON_FOOT and WALKING both give WALKING, so callers cannot tell them apart.
            DetectedActivity.ON_FOOT, DetectedActivity.WALKING -> WALKING
            DetectedActivity.RUNNING -> RUNNING
            DetectedActivity.STILL -> STATIONARY
            // Only DetectedActivity.UNKNOWN gives UNKNOWN. Every other unlisted code gives null,
            // which callers must handle.
            DetectedActivity.UNKNOWN -> UNKNOWN
            else -> null
        }

        /**
         * Maps a Huawei ActivityIdentificationData type; tilting and unknown codes give null.
         */
        fun fromHms(type: Int): ActivityType? = when (type) {
            HMS_VEHICLE -> AUTOMOTIVE
            HMS_BIKE -> CYCLING
            // HMS_FOOT and HMS_WALKING both give WALKING.
            HMS_FOOT, HMS_WALKING -> WALKING
            HMS_RUNNING -> RUNNING
            HMS_STILL -> STATIONARY
            // Only HMS_OTHERS gives UNKNOWN. Unlisted codes, e.g. 105, give null.
            HMS_OTHERS -> UNKNOWN
            else -> null
        }
    }
}
