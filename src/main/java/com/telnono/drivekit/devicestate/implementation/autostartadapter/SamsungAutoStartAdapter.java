/*
 * Opens the brand's settings, offering up to three screens in one package. resolve needs a primary
 * component and two fallback components, returning a logAndCreateError failure at the first one
 * missing. It builds three intents, all in the main package, and returns openFirstResolvable's
 * result when that package is installed; otherwise it returns a failed Result holding
 * NoDataException.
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

public final class SamsungAutoStartAdapter extends AutoStartStrategy{

	/**
	 * Both fallback entries are required; a third entry would be ignored.
	 */
	public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.SAMSUNG),"com.samsung.android.lool",
			null,
			"com.samsung.android.sm.ui.battery.BatteryActivity",
			CollectionsKt.listOf("com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity",
					"com.samsung.android.sm.battery.ui.BatteryActivity"),
			null,
			36,
			null
	);

	@Override public SettingsIntentTarget getState() {
	   return config;
	}

   @Override public Object resolve() {
	  String component = config.getFallbackActivity();
	  if(component == null){
		  Throwable throwable = this.logAndCreateError("g: package component is missing");
		  Result.Companion companion = Result.Companion;
		  return ResultKt.createFailure(throwable);
	  }
	  // getOrNull gives null for an out-of-range index, so a list with one entry fails at index 1
	  // rather than throwing.
	  String firstFallbackComponent = CollectionsKt.getOrNull(config.getFallbackPackages(), 0);
	  if(firstFallbackComponent == null){
		  Throwable throwable = this.logAndCreateError("g: package component fallback at index 0 is missing");
		  Result.Companion companion = Result.Companion;
		  return ResultKt.createFailure(throwable);
	  }
	  String secondFallbackComponent = CollectionsKt.getOrNull(config.getFallbackPackages(), 1);
	  if(secondFallbackComponent == null){
		  Throwable throwable = this.logAndCreateError("g: package component fallback at index 1 is missing");
		  Result.Companion companion = Result.Companion;
		  return ResultKt.createFailure(throwable);
	  }
	  // Listed as primary component first, then fallback 0, then fallback 1.
	  List list = CollectionsKt.listOf(
			  BaseDeviceState.createIntent(this, config.getMainPackage(), component, null, 4, null),
			  BaseDeviceState.createIntent(this, config.getMainPackage(), firstFallbackComponent, null, 4, null),
			  BaseDeviceState.createIntent(this, config.getMainPackage(), secondFallbackComponent, null, 4, null)
	  );
	  // Only the main package is checked, since every intent here targets it.
	  if(isPackageInstalled(config.getMainPackage())){
		 return openFirstResolvable(list);
	  }
	  Result.Companion companion = Result.Companion;
	  return ResultKt.createFailure(new DeviceStateException.NoDataException(null,null,3,null));
   }
}
