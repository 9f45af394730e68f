/*
 * Checks whether the app is exempt from Android battery optimization and, if not, opens the system
 * screen asking the user to exempt it. fetchState gets its intent from createSettingsIntent and
 * opens it; isAvailable repeats the same PowerManager check, so the state is offered only while
 * the exemption is missing. Both throw if the Context in scope has no power service.
 */
package com.telnono.drivekit.devicestate.implementation.powersavingadapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.telnono.drivekit.devicestate.PackageStateBase
import com.telnono.drivekit.devicestate.RawResult
import com.telnono.drivekit.devicestate.model.AutoStartBrand
import com.telnono.drivekit.devicestate.model.DeviceStateException
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget
import com.telnono.drivekit.utils.DeviceCapabilities

internal open class IgnoreBatteryOptimization :
    PackageStateBase() {
    private val state: SettingsIntentTarget = SettingsIntentTarget(
        listOf(AutoStartBrand.GENERIC),
        "",
        settingsAction = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
    )

    override fun getConfig(): SettingsIntentTarget = state

    override fun fetchState(): Any {
        val intent = createSettingsIntent()
        return if (intent != null) {
            // A failed open becomes a RawResult failure; a successful open returns Unit.
            openIntent(intent).exceptionOrNull()?.let(RawResult::failure) ?: Unit
        } else {
            // A null intent means the app is already exempt or no action is configured.
            RawResult.failure(DeviceStateException.NoDataException())
        }
    }

    fun createSettingsIntent(): Intent? {
        val powerManager =
            (scope.get<Context>().getSystemService(Context.POWER_SERVICE)
                ?: throw UnsupportedOperationException("service ${Context.POWER_SERVICE} not found")) as PowerManager
        val packageName = DeviceCapabilities.getPackageName()

        return if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            val action = state.settingsAction ?: return null
            val intent = createActionIntent(action)
            // The request screen takes the package URI to know which app to exempt.
            intent.data = Uri.parse("package:$packageName")
            // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent
        } else {
            null
        }
    }

    override fun isAvailable(): Boolean {
        val powerManager =
            (scope.get<Context>().getSystemService(Context.POWER_SERVICE)
                ?: throw UnsupportedOperationException("service ${Context.POWER_SERVICE} not found")) as PowerManager
        return super.isAvailable() && !powerManager.isIgnoringBatteryOptimizations(
            DeviceCapabilities.getPackageName()
        )
    }
}
