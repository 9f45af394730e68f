package com.telnono.drivekit.devicestate.model

/**
 * Only packageMain is required; every other field defaults to empty or null.
 */
internal class SettingsIntentTarget(
    val manufacturer: List<AutoStartBrand> = emptyList(),
    val packageMain: String,
    val activityClass: String? = null,
    val fallbackActivity: String? = null,
    val packageComponentFallbacks: List<String> = emptyList(),
    val settingsAction: String? = null,
)
