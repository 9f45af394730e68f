/*
 * Opens an Oppo power-consumption screen for this device state, working through up to three
 * candidates. The first two are the configured activity and the first fallback activity name, both
 * in the main package. The last is the system app-details page for this app. fetchState returns
 * the first non-failure result, or a logged Kotlin Result failure if a needed config value is
 * absent.
 */
package com.telnono.drivekit.devicestate.implementation.powersavingadapter;

import android.content.Intent;
import android.net.Uri;

import com.telnono.drivekit.devicestate.BaseDeviceState;
import com.telnono.drivekit.devicestate.PackageStateBase;
import com.telnono.drivekit.devicestate.model.AutoStartBrand;
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget;
import com.telnono.drivekit.utils.DeviceCapabilities;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public class OppoPowerSavingAdapter extends PackageStateBase {
    public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.OPPO),
            "com.coloros.oppoguardelf", null, "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity",
            CollectionsKt.listOf("com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"), null, 36, null);

    @Override
    public SettingsIntentTarget getConfig() {
        return config;
    }

    @Override
    public Object fetchState() {
        String component = getConfig().getFallbackActivity();
        if (component == null) {
            Throwable error = logAndCreateError(getClass().getSimpleName() + ": package component is missing");
            return ResultKt.createFailure(error);
        }
        // Both component names are required before anything is opened. An empty fallback list
        // makes firstOrNull return null and the call fail here, even though the primary component
        // alone might have worked.
        String fallbackComponent = CollectionsKt.firstOrNull(getConfig().getFallbackPackages());
        if (fallbackComponent == null) {
            Throwable error = logAndCreateError(getClass().getSimpleName() + ": package component fallback is missing");
            return ResultKt.createFailure(error);
        }
        // The two explicit intents are handed to openFirstResolvable in this order, primary
        // activity first.
        Object result = openFirstResolvable(CollectionsKt.listOf(new Intent[]{
                PackageStateBase.createIntent(this, getConfig().getMainPackage(), component, null, 4, null),
                PackageStateBase.createIntent(this, getConfig().getMainPackage(), fallbackComponent, null, 4, null)}));
        if (!(result instanceof Result.Failure)) {
            return result;
        }
        // Fall back to the application details settings screen
        Intent intent = createActionIntent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        // The package URI names this app's own package, so the details page opens for this app
        // rather than for the Oppo package.
        intent.setData(Uri.parse("package:" + DeviceCapabilities.INSTANCE.getPackageName()));
        return openIntent(intent, true);
    }
}
