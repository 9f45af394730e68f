package com.telnono.drivekit.devicestate;

public abstract class AutoStartStrategy extends BaseDeviceState<SettingsIntentTarget> {
	/**
	 * Returns a boxed kotlin Result: either the outcome of opening a settings screen or a failure.
	 */
	public abstract Object resolve();
}
