/*
 * Opens the MIUI hidden-apps power settings activity for this device state and passes this app's
 * package name and label as extras. The config covers the Xiaomi, Poco and Redmi brands.
 * fetchState returns the open result, a logged Kotlin Result failure when the component is
 * missing, or a NoDataException failure when the main package is not installed.
 */
package com.telnono.drivekit.devicestate.implementation.powersavingadapter;

import android.content.Intent;

import com.telnono.drivekit.devicestate.BaseDeviceState;
import com.telnono.drivekit.devicestate.PackageStateBase;
import com.telnono.drivekit.devicestate.model.AutoStartBrand;
import com.telnono.drivekit.devicestate.model.DeviceStateException;
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget;
import com.telnono.drivekit.utils.DeviceCapabilities;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class XiaomiPowerSavingAdapter extends PackageStateBase {
    public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(new AutoStartBrand[]{
            AutoStartBrand.XIAOMI, AutoStartBrand.POCO, AutoStartBrand.REDMI}),
            "com.miui.powerkeeper", null, "com.miui.powerkeeper.ui.HiddenAppsConfigActivity", null, null, 52, null);

    @Override
    public Object fetchState() {
        String component = config.getFallbackActivity();
        if (component == null) {
            Throwable error = logAndCreateError("f: package component is missing");
            return ResultKt.createFailure(error);
        }
        String mainPackage = config.getMainPackage();
        // The extras map has exactly two entries, package_name and package_label, both read from
        // DeviceCapabilities for the running app.
        Pair[] extras = new Pair[2];
        DeviceCapabilities capabilities = DeviceCapabilities.INSTANCE;
        extras[0] = TuplesKt.to("package_name", capabilities.getPackageName());
        extras[1] = TuplesKt.to("package_label", capabilities.getAppName());
        Intent intent = createIntent(mainPackage, component, MapsKt.mapOf(extras));
        // The intent is built first but is only opened when the main package is installed.
        // Otherwise a NoDataException failure is returned rather than a failed launch.
        if (isPackageInstalled(config.getMainPackage())) {
            return PackageStateBase.openIntent(this, intent, false, 2, null);
        }
        return ResultKt.createFailure(new DeviceStateException.NoDataException(null,
                null, 3, null));
    }

    @Override
    public SettingsIntentTarget getConfig() {
        return config;
    }
}
