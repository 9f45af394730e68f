/*
 * Opens the auto-start management screen for all three brand values listed in config. resolve
 * builds one intent from the main package and the getFallbackActivity component, and returns
 * openIntent's result if that package is installed. A null component or a missing package returns
 * the raw value of a failed kotlin Result.
 */
package com.telnono.drivekit.devicestate.implementation.autostartadapter;

import android.content.Intent;

import com.telnono.drivekit.devicestate.AutoStartStrategy;
import com.telnono.drivekit.devicestate.BaseDeviceState;
import com.telnono.drivekit.devicestate.model.AutoStartBrand;
import com.telnono.drivekit.devicestate.model.DeviceStateException;
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public final class XiaomiAutoStartAdapter extends AutoStartStrategy{

	/**
	 * One config serves all three brand values; no fallback list is set, so only one screen is
	 * tried.
	 */
	public final SettingsIntentTarget config = new SettingsIntentTarget(
			CollectionsKt.listOf(new AutoStartBrand[]{AutoStartBrand.XIAOMI, AutoStartBrand.POCO, AutoStartBrand.REDMI}),
			"com.miui.securitycenter",
			null,
			"com.miui.permcenter.autostart.AutoStartManagementActivity",
			null,
			null,
			52,
			null
	);

   @Override public SettingsIntentTarget getState() {
	 return config;
   }

	@Override public Object resolve() {
	   String component = config.getFallbackActivity();
	   if(component == null){
		   Throwable throwable = this.logAndCreateError("i: package component is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   Intent intent = BaseDeviceState.createIntent(this, config.getMainPackage(), component, null, 4, null);
	   if(isPackageInstalled(config.getMainPackage())){
		  return openIntent(intent, false);
	   }
	   // Not installed: fail with NoDataException, and the intent built above goes unused.
	   Result.Companion companion = Result.Companion;
	   return ResultKt.createFailure(new DeviceStateException.NoDataException(null,null,3,null));
   }
}
