/*
 * Opens a ZTE app-clearing settings activity for this device state by explicit package and
 * component, and only when the main package is installed. fetchState returns the open result, a
 * logged Kotlin Result failure when no component is configured, or a NoDataException failure when
 * the package is absent.
 */
package com.telnono.drivekit.devicestate.implementation.powersavingadapter;

import android.content.Intent;

import com.telnono.drivekit.devicestate.BaseDeviceState;
import com.telnono.drivekit.devicestate.PackageStateBase;
import com.telnono.drivekit.devicestate.model.AutoStartBrand;
import com.telnono.drivekit.devicestate.model.DeviceStateException;
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public final class ZtePowerSavingAdapter extends PackageStateBase {
    public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.ZTE),
            "com.zte.heartyservice", null, "com.zte.heartyservice.setting.ClearAppSettingsActivity", null, null, 52,
            null);

    @Override
    public Object fetchState() {
        String component = config.getFallbackActivity();
        if (component == null) {
            Throwable error = logAndCreateError("g: package component is missing");
            return ResultKt.createFailure(error);
        }
        // The intent is built from the package and component only, with no extras.
        Intent intent = PackageStateBase.createIntent(this, config.getMainPackage(), component, null, 4, null);
        Object result;
        // Checking installation first means an absent package is reported as a no-data result, not
        // as a failed launch.
        if (isPackageInstalled(config.getMainPackage())) {
            result = PackageStateBase.openIntent(this, intent, false, 2, null);
        } else {
            result = ResultKt.createFailure(new DeviceStateException.NoDataException(null,
                    null, 3, null));
        }
        return result;
    }

    @Override
    public SettingsIntentTarget getConfig() {
        return config;
    }
}
