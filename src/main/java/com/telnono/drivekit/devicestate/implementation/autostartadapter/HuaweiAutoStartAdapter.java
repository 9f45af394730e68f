/*
 * Opens the brand's startup settings, offering a primary screen and then a fallback one. resolve
 * reads the component from getFallbackActivity and the first entry of getFallbackPackages, and
 * returns a logAndCreateError failure if either is missing. It builds both intents against the
 * main package and passes them to openFirstResolvable only when that package is installed;
 * otherwise it returns a failed Result holding NoDataException.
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

public final class HuaweiAutoStartAdapter extends AutoStartStrategy{

	/**
	 * The fallback list has one entry, and resolve ignores any beyond the first.
	 */
	public final SettingsIntentTarget config = new SettingsIntentTarget(CollectionsKt.listOf(AutoStartBrand.HUAWEI),"com.huawei.systemmanager",
			null,
			"com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
			CollectionsKt.listOf("com.huawei.systemmanager.optimize.process.ProtectActivity"),
			null,
			36,
			null
	);

	@Override
	public SettingsIntentTarget getState() {
	   return config;
	}

	@Override
	public Object resolve() {
	   String component = config.getFallbackActivity();
	   if(component == null){
		   Throwable throwable = this.logAndCreateError("c: package component is missing");
		   Result.Companion companion = Result.Companion;
		   return ResultKt.createFailure(throwable);
	   }
		// An empty list makes firstOrNull return null, ending resolve with a failure.
		String fallbackComponent = CollectionsKt.firstOrNull(config.getFallbackPackages());
		if(fallbackComponent == null){
		 Throwable throwable = this.logAndCreateError("c: package component fallback is missing");
		  Result.Companion companion = Result.Companion;
		 return ResultKt.createFailure(throwable);
		}
		List list = CollectionsKt.listOf(
				BaseDeviceState.createIntent(this, config.getMainPackage(), component, null, 4, null),
				BaseDeviceState.createIntent(this, config.getMainPackage(), fallbackComponent, null, 4, null)
		);
		// Both intents are built even when this check fails; they are then discarded.
		if(isPackageInstalled(config.getMainPackage())){
		   return openFirstResolvable(list);
		}
		Result.Companion companion = Result.Companion;
		return ResultKt.createFailure(new DeviceStateException.NoDataException(null,null,3,null));
	}
}
