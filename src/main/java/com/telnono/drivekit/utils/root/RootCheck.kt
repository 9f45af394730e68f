package com.telnono.drivekit.utils.root

/**
 * The signs of a rooted device that RootDetector looks for; RootPermissionInfo.check holds the name.
 */
enum class RootCheck {
    /** The system image is signed with test keys rather than release keys. */
    TEST_KEYS,

    /** A su binary (or a superuser app) lies in one of the usual places. */
    SU_BINARY
}
