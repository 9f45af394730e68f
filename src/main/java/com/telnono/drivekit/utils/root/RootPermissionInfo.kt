package com.telnono.drivekit.utils.root

/**
 * One failed root check: what was checked and what was found.
 */
data class RootPermissionInfo(
    val check: String,
    val evidence: String
)
