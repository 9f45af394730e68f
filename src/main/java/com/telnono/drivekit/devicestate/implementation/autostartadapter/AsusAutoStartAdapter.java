/*
 * Opens the brand's auto-start settings from one fixed SettingsIntentTarget. resolve requires a
 * primary component and a first fallback component and builds an intent for each inside the main
 * package. When that package is installed it hands both to openFirstResolvable; every other path
 * returns the raw value of a failed kotlin Result.
 */
package com.telnono.drivekit.devicestate.implementation.autostartadapter;

import com.telnono.drivekit.devicestate.AutoStartStrategy;
import com.telnono.drivekit.devicestate.BaseDeviceState;
import com.telnono.drivekit.devicestate.model.AutoStartBrand;
import com.telnono.drivekit.devicestate.model.DeviceStateException;
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget;

import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public final class AsusAutoStartAdapter extends AutoStartStrategy{

	/**
	 * resolve reads only the main package, getFallbackActivity and the first fallback entry from
	 * this config.
	 */
	public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.ASUS),"com.asus.mobilemanager",
			null,
			"com.asus.mobilemanager.powersaver.PowerSaverSettings",
			CollectionsKt.listOf("com.asus.mobilemanager.autostart.AutoStartActivity"),
			null,
			36,
			null
	);

	@Override public SettingsIntentTarget getState() {
	   return config;
	}

	@Override public Object resolve() {
	   String component = config.getFallbackActivity();
	   // Config gaps are checked before the install check, so they fail with the logAndCreateError
	   // throwable, not NoDataException.
	   if(component == null){
		   Throwable throwable = this.logAndCreateError("a: package component is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
		// firstOrNull turns an empty fallback list into null and so into a failure.
		String fallbackComponent = CollectionsKt.firstOrNull(config.getFallbackPackages());
		if(fallbackComponent == null){
		 Throwable throwable = this.logAndCreateError("a: package component fallback is missing");
		  Result.Companion companion = Result.Companion;
		 return ResultKt.createFailure(throwable);
		}
		// The primary intent is listed first and the fallback second.
		List list = CollectionsKt.listOf(
				BaseDeviceState.createIntent(this, config.getMainPackage(), component, null, 4, null),
				BaseDeviceState.createIntent(this, config.getMainPackage(), fallbackComponent, null, 4, null)
		);
		if(isPackageInstalled(config.getMainPackage())){
		   return openFirstResolvable(list);
		}
		Result.Companion companion = Result.Companion;
		return ResultKt.createFailure(new DeviceStateException.NoDataException(null,null,3,null));
	}
}
