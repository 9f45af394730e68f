/*
 * Opens the brand's startup-app list, which may sit in either of two packages. resolve gathers a
 * primary component, a second package from getActivityClass and two fallback components, returning
 * a logAndCreateError failure at the first one missing. It then builds three intents, and if at
 * least one of the two packages is installed it passes all three to openFirstResolvable; if
 * neither is, it returns a failed Result holding NoDataException.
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

public final class OppoAutoStartAdapter extends AutoStartStrategy{

	/**
	 * resolve needs both entries of this two-element fallback list, and a shorter list makes it
	 * fail.
	 */
	public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.OPPO),"com.coloros.safecenter",
			"com.oppo.safe",
			"com.coloros.safecenter.permission.startup.StartupAppListActivity",
			CollectionsKt.listOf("com.oppo.safe.permission.startup.StartupAppListActivity",
					"com.coloros.safecenter.startupapp.StartupAppListActivity"),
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
		   Throwable throwable = this.logAndCreateError("f: package component is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   // This value is used below as a package name for the second intent, not as a class name.
	   String fallbackPackage = config.getActivityClass();
	   if(fallbackPackage == null){
		   Throwable throwable = this.logAndCreateError("f: package fallback is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   String firstFallbackComponent = CollectionsKt.getOrNull(config.getFallbackPackages(), 0);
	   if(firstFallbackComponent == null){
		   Throwable throwable = this.logAndCreateError("f: package component fallback at index 0 is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   // getOrNull returns null past the end, so a one-entry list fails here at index 1 instead of
	   // throwing.
	   String secondFallbackComponent = CollectionsKt.getOrNull(config.getFallbackPackages(), 1);
	   if(secondFallbackComponent == null){
		   Throwable throwable = this.logAndCreateError("f: package component fallback at index 1 is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
	   // Order: primary in the main package, then fallback 0 in the second package, then fallback
	   // 1 back in the main package.
	   List list = CollectionsKt.listOf(
			   BaseDeviceState.createIntent(this, config.getMainPackage(), component, null, 4, null),
			   BaseDeviceState.createIntent(this, fallbackPackage, firstFallbackComponent, null, 4, null),
			   BaseDeviceState.createIntent(this, config.getMainPackage(), secondFallbackComponent, null, 4, null)
	   );
	   // Example: main package absent but second package installed, so the check passes and all
	   // three intents, two aimed at the absent package, still go to openFirstResolvable.
	   if(!isPackageInstalled(config.getMainPackage()) && !isPackageInstalled(fallbackPackage)){
		  Result.Companion companion = Result.Companion;
		  return ResultKt.createFailure(new DeviceStateException.NoDataException(null,null,3,null));
	   }else{
		  return openFirstResolvable(list);
	   }
	}
}
