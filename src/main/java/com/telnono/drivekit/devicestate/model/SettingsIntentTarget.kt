package com.telnono.drivekit.devicestate.model

/**
 * Only packageMain is required; every other field defaults to empty or null.
 */
class SettingsIntentTarget(
    val manufacturer: List<AutoStartBrand> = emptyList(),
    val mainPackage: String,
    val activityClass: String? = null,
    val fallbackActivity: String? = null,
    val fallbackPackages: List<String> = emptyList(),
    val settingsAction: String? = null,
) {
    /**
     * For the Java adapters, which pass a mask of the arguments left at their defaults and a
     * trailing null; those arguments arrive as null, so null lists read as empty.
     */
    constructor(
        manufacturer: List<AutoStartBrand>?,
        mainPackage: String,
        activityClass: String?,
        fallbackActivity: String?,
        fallbackPackages: List<String>?,
        settingsAction: String?,
        defaults: Int,
        unused: Any?,
    ) : this(manufacturer ?: emptyList(), mainPackage, activityClass, fallbackActivity, fallbackPackages ?: emptyList(), settingsAction)
}
