/*
 * Opens a Meizu power-permission screen for this device state, trying an explicit activity in the
 * main package first and the configured settings action second. fetchState returns whatever a
 * successful open returns, or a Kotlin Result failure when a needed config value is absent or both
 * opens fail.
 */
package com.telnono.drivekit.devicestate.implementation.powersavingadapter;

import com.telnono.drivekit.devicestate.BaseDeviceState;
import com.telnono.drivekit.devicestate.PackageStateBase;
import com.telnono.drivekit.devicestate.model.AutoStartBrand;
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public class MeizuPowerSavingAdapter extends PackageStateBase {
    public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.MEIZU),
            "com.meizu.safe", null, "com.meizu.safe.powerui.PowerAppPermissionActivity", null,
            "com.meizu.power.PowerAppKilledNotification", 20, null);

    @Override
    public SettingsIntentTarget getConfig() {
        return config;
    }

    @Override
    public Object fetchState() {
        String component = getConfig().getFallbackActivity();
        // A missing component ends the call at once with a logged failure, and the action path is
        // not tried in that case.
        if (component == null) {
            Throwable error = logAndCreateError(getClass().getSimpleName() + ": package component is missing");
            return ResultKt.createFailure(error);
        }
        Object result = PackageStateBase.openIntent(this,
                PackageStateBase.createIntent(this, getConfig().getMainPackage(), component, null, 4, null), false, 2, null);
        // Any value other than a Result.Failure counts as success and is returned unchanged, so
        // the action intent is only built when the explicit activity could not be opened.
        if (!(result instanceof Result.Failure)) {
            return result;
        }
        // The component could not be opened, fall back to the settings action
        String action = getConfig().getSettingsAction();
        if (action == null) {
            Throwable error = logAndCreateError(getClass().getSimpleName() + ": package action is missing");
            return ResultKt.createFailure(error);
        }
        return PackageStateBase.openIntent(this, createActionIntent(action), false, 2, null);
    }
}
