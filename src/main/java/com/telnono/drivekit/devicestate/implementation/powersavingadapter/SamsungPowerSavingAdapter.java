/*
 * Opens a Samsung battery settings screen for this device state. It tries the configured settings
 * action first and, if that fails, explicit activities in the main package. That fallback only
 * runs when the main package or the package named by the activity-class value is installed;
 * otherwise the call returns a NoDataException failure. Every missing config value ends the call
 * with a logged Kotlin Result failure.
 */
package com.telnono.drivekit.devicestate.implementation.powersavingadapter;

import android.content.Intent;

import com.telnono.drivekit.devicestate.BaseDeviceState;
import com.telnono.drivekit.devicestate.PackageStateBase;
import com.telnono.drivekit.devicestate.model.AutoStartBrand;
import com.telnono.drivekit.devicestate.model.DeviceStateException;
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget;

import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public class SamsungPowerSavingAdapter extends PackageStateBase {
    public final SettingsIntentTarget config;

    /**
     * Builds the config once per instance from the Samsung brand, fixed package and activity
     * names, a fallback activity list and a battery action string.
     */
    public SamsungPowerSavingAdapter() {
        List brands = CollectionsKt.listOf(AutoStartBrand.SAMSUNG);
        List fallbackPackages = CollectionsKt.listOf("com.samsung.android.sm.ui.battery.BatteryActivity");
        config = new SettingsIntentTarget(brands, "com.samsung.android.lool",
                "com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity", fallbackPackages,
                "com.samsung.android.sm.ACTION_BATTERY");
    }

    @Override
    public SettingsIntentTarget getConfig() {
        return config;
    }

    @Override
    public Object fetchState() {
        String action = getConfig().getSettingsAction();
        if (action == null) {
            Throwable error = logAndCreateError(getClass().getSimpleName() + ": package action is missing");
            return ResultKt.createFailure(error);
        }
        // The action intent is tried first and any non-failure result is returned as is. On
        // failure its error is dropped and the fallback path decides the outcome.
        Object result = PackageStateBase.openIntent(this, createActionIntent(action), false, 2, null);
        if (!(result instanceof Result.Failure)) {
            return result;
        }
        String component = getConfig().getFallbackActivity();
        if (component == null) {
            Throwable error = logAndCreateError(getClass().getSimpleName() + ": package component is missing");
            return ResultKt.createFailure(error);
        }
        String fallbackComponent = CollectionsKt.firstOrNull(getConfig().getFallbackPackages());
        if (fallbackComponent == null) {
            Throwable error = logAndCreateError(getClass().getSimpleName() + ": package component fallback is missing");
            return ResultKt.createFailure(error);
        }
        String activityClass = getConfig().getActivityClass();
        if (activityClass == null) {
            Throwable error = logAndCreateError(getClass().getSimpleName() + ": package fallback is missing");
            return ResultKt.createFailure(error);
        }
        // Both intents are built before the install check, so they are created even when the call
        // ends in NoDataException.
        List intentList = CollectionsKt.listOf(new Intent[]{
                PackageStateBase.createIntent(this, getConfig().getMainPackage(), component, null, 4, null),
                PackageStateBase.createIntent(this, getConfig().getMainPackage(), fallbackComponent, null, 4, null)});
        // Only try the components when one of the Samsung packages is present
        if (isPackageInstalled(getConfig().getMainPackage()) || isPackageInstalled(activityClass)) {
            // For example, with the main package absent but the activity-class package installed,
            // the second check passes and the two activities are tried in order, primary first.
            return openFirstResolvable(intentList);
        }
        // Neither package is present, so no data is reported instead of a logged error.
        Throwable error = new DeviceStateException.NoDataException(null, null, 3, null);
        return ResultKt.createFailure(error);
    }
}
