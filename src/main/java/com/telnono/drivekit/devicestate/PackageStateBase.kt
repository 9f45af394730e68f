package com.telnono.drivekit.devicestate

import com.telnono.drivekit.devicestate.model.SettingsIntentTarget

/**
 * Base class for vendor package states; subclasses provide the state through [fetchState].
 */
abstract class PackageStateBase : BaseDeviceState() {
    companion object {
        const val PACKAGE_NAME_KEY = "package_name"
        const val PACKAGE_LABEL_KEY = "package_label"
    }
    /**
     * Subclasses return the raw value of a Result (see RawResult): the outcome of opening their
     * settings screen, or a failure. DeviceStateChecker.packageState passes it on as a Result.
     */
    abstract fun fetchState(): Any

    abstract fun getConfig(): SettingsIntentTarget

    override fun getState(): SettingsIntentTarget = getConfig()
}
