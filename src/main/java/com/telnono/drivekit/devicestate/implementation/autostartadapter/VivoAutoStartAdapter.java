/*
 * Opens the brand's background-startup settings, which may be reached through either of two
 * packages. resolve collects a primary component, a second package from getActivityClass and
 * fallback components at indexes 0 and 1, returning a logAndCreateError failure at the first
 * missing value. It builds three intents, and openFirstResolvable gets all of them if either
 * package is installed; with neither installed the result is a failed Result holding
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

public final class VivoAutoStartAdapter extends AutoStartStrategy{

	public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.VIVO),"com.iqoo.secure",
			"com.vivo.permissionmanager",
			"com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
			CollectionsKt.listOf("com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
					"com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
			null,
			32,
			null
	);

	@Override public SettingsIntentTarget getState() {
	   return config;
	}

	@Override public Object resolve() {
	   String component = config.getFallbackActivity();
	   if(component == null){
		   Throwable throwable = this.logAndCreateError("h: package component is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   // This value serves as a package name in the second intent, not as a class name.
	   String fallbackPackage = config.getActivityClass();
	   if(fallbackPackage == null){
		   Throwable throwable = this.logAndCreateError("h: package fallback is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   // Indexes 0 and 1 must both exist; getOrNull returns null instead of throwing when the list
	   // is too short.
	   String firstFallbackComponent = CollectionsKt.getOrNull(config.getFallbackPackages(), 0);
	   if(firstFallbackComponent == null){
		   Throwable throwable = this.logAndCreateError("h: package component fallback at index 0 is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   String secondFallbackComponent = CollectionsKt.getOrNull(config.getFallbackPackages(), 1);
	   if(secondFallbackComponent == null){
		   Throwable throwable = this.logAndCreateError("h: package component fallback at index 1 is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   // The second intent pairs the second package with fallback 0; the other two use the main
	   // package.
	   List list = CollectionsKt.listOf(
			   BaseDeviceState.createIntent(this, config.getMainPackage(), component, null, 4, null),
			   BaseDeviceState.createIntent(this, fallbackPackage, firstFallbackComponent, null, 4, null),
			   BaseDeviceState.createIntent(this, config.getMainPackage(), secondFallbackComponent, null, 4, null)
	   );
	   // Fails only when both checks report absent; for example, with only the second package
	   // installed all three intents are still passed on.
	   if(!isPackageInstalled(config.getMainPackage()) && !isPackageInstalled(fallbackPackage)){
		  Result.Companion companion = Result.Companion;
		  return ResultKt.createFailure(new DeviceStateException.NoDataException(null,null,3,null));
	   }else{
		  return openFirstResolvable(list);
	   }
	}
}
