package com.telnono.drivekit.devicestate

/**
 * Base class for vendor package states; subclasses provide the state through [fetchState].
 */
abstract class PackageStateBase : BaseDeviceState() {
    companion object {
        const val PACKAGE_NAME_KEY = "package_name"
        const val PACKAGE_LABEL_KEY = "package_label"
    }
    /**
     * Subclasses return string pairs or a failure. DeviceStateChecker.packageState passes this
     * result through unchanged.
     */
    abstract fun fetchState(): Result<Map<String, String>>
}
