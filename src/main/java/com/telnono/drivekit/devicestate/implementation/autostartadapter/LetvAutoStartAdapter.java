/*
 * Opens the brand's settings screen through one intent. resolve requires a component from
 * getFallbackActivity, builds an intent for it in the main package and, if isPackageInstalled
 * confirms that package, returns openIntent's result. A null component or an uninstalled package
 * yields the raw value of a failed kotlin Result instead.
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

public final class LetvAutoStartAdapter extends AutoStartStrategy{

	/**
	 * No fallback list is configured, so only one screen is attempted.
	 */
	public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.LETV),"com.letv.android.letvsafe",
			null,
			"com.letv.android.letvsafe.AutobootManageActivity",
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
	  // A null component fails with the logAndCreateError throwable before any install check.
	  if(component == null){
		  Throwable throwable = this.logAndCreateError("d: package component is missing");
		  Result.Companion companion = Result.Companion;
		  return ResultKt.createFailure(throwable);
	  }
	  Intent intent = BaseDeviceState.createIntent(this, config.getMainPackage(), component, null, 4, null);
	  if(isPackageInstalled(config.getMainPackage())){
		 return openIntent(intent, false);
	  }
	  Result.Companion companion = Result.Companion;
	  return ResultKt.createFailure(new DeviceStateException.NoDataException(null,null,3,null));
   }
}
