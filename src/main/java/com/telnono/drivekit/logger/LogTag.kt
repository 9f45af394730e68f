package com.telnono.drivekit.logger

/**
 * Area of the SDK a log line comes from; its name is the console tag and the stored facility.
 */
enum class LogTag {
    /**
     * Each name is written into stored lines as the facility. Renaming one changes the facility of
     * new lines only.
     */
    API,
    BATTERY,
    BLUETOOTH,
    CONFIGURATION,
    CRASH,
    DISTRACTION,
    DRIVEKIT,
    DRIVING,
    ESTIMATOR,
    FOTA,
    GEOFENCE,
    GPS,
    HEARTBEAT,
    LIFECYCLE,
    MOTION,
    MULTIDRIVER,
    NETWORK,
    NTP,
    RAW,
    SCANNER,
    SMAAS,
    SUMMARY,
    SYSTEM,
    TAG,
    TAGEVENT,
    TRIP,
    WATCHDOG
}
