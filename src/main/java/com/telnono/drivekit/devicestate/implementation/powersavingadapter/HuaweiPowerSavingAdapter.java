/*
 * Opens the Huawei protected-apps settings screen for this device state. fetchState reads the
 * settings action from the fixed config and opens an intent for it, or returns a logged failure
 * when no action is configured.
 */
package com.telnono.drivekit.devicestate.implementation.powersavingadapter;

import com.telnono.drivekit.devicestate.BaseDeviceState;
import com.telnono.drivekit.devicestate.PackageStateBase;
import com.telnono.drivekit.devicestate.model.AutoStartBrand;
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public final class HuaweiPowerSavingAdapter extends PackageStateBase {
    public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.HUAWEI),
            "com.huawei.systemmanager", null, "", null, "huawei.intent.action.HSM_PROTECTED_APPS", 20, null);

    @Override
    public Object fetchState() {
        String settingsAction = config.getSettingsAction();
        // Without an action there is nothing to launch, so the error is logged and returned as a
        // Kotlin Result failure instead of being thrown.
        if (settingsAction == null) {
            Throwable error = logAndCreateError("b: package action is missing");
            return ResultKt.createFailure(error);
        }
        return PackageStateBase.openIntent(this, createActionIntent(settingsAction), false, 2, null);
    }

    @Override
    public SettingsIntentTarget getConfig() {
        return config;
    }
}
