/*
 * Seven triggers: a timer, crash, processing, trip-end and app-activation events.
 */
package com.telnono.drivekit.network.model

/**
 * What triggered a synchronization.
 */
enum class NetworkSyncReason {
    TIMER,
    CRASH_DETECTED,
    CRASH_RECEIVED,
    EVENT_PROCESSING_COMPLETED,
    ONLINE_TRIP_FINISHED,
    OFFLINE_TRIP_FINISHED,
    APP_BECAME_ACTIVE
}
