package com.telnono.drivekit.shared.model

/**
 * A trip as DriveKit's public calls name it; [remoteId] is null for a trip never stored.
 */
data class DKTrip(val remoteId: String?)
