/*
 * Opens the brand's settings screen with one intent. resolve takes the component from
 * getFallbackActivity, builds an intent in the main package, and returns openIntent's result when
 * that package is installed. A missing component or package gives the raw value of a failed kotlin
 * Result instead.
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

public final class NokiaAutoStartAdapter extends AutoStartStrategy{

	/**
	 * The fallback list is left null, so there is no second screen to try.
	 */
	public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.NOKIA),"com.evenwell.powersaving.g3",
			null,
			"com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity",
			null,
			null,
			52,
			null
	);

	@Override
	public SettingsIntentTarget getState() {
	   return config;
	}

	@Override
	public Object resolve() {
	   String component = config.getFallbackActivity();
	   // Checked first so createIntent never gets a null component.
	   if(component == null){
		   Throwable throwable = this.logAndCreateError("e: package component is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   Intent intent = BaseDeviceState.createIntent(this, config.getMainPackage(), component, null, 4, null);
	   if(isPackageInstalled(config.getMainPackage())){
		  return openIntent(intent, false);
	   }
	   // Package not installed: fail with NoDataException rather than launching.
	   Result.Companion companion = Result.Companion;
	   return ResultKt.createFailure(new DeviceStateException.NoDataException(null,null,3,null));
	}
}
