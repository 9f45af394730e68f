/*
 * Opens the brand's auto-start settings through a single intent. resolve pairs the main package
 * with the component from getFallbackActivity and, if isPackageInstalled reports that package,
 * returns openIntent's result. Otherwise, or when the component is null, it returns the raw value
 * of a failed kotlin Result.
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

public final class HonorAutoStartAdapter extends AutoStartStrategy{

   /**
    * No fallback list is set, so there is only one screen to try.
    */
   public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.HONOR),"com.huawei.systemmanager",
		   null,
		   "com.huawei.systemmanager.optimize.process.ProtectActivity",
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
	  // Returning here keeps a null component out of createIntent.
	  if(component == null){
		  Throwable throwable = this.logAndCreateError("b: package component is missing");
		  Result.Companion companion = Result.Companion;
		  return ResultKt.createFailure(throwable);
	  }
	  Intent intent = BaseDeviceState.createIntent(this, config.getMainPackage(), component, null, 4, null);
	  if(isPackageInstalled(config.getMainPackage())){
		 return openIntent(intent, false);
	  }
	  // Package absent: fail with NoDataException, and the intent is never opened.
	  Result.Companion companion = Result.Companion;
	  return ResultKt.createFailure(new DeviceStateException.NoDataException(null,null,3,null));
   }
}
