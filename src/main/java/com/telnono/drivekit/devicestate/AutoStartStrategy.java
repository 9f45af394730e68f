package com.telnono.drivekit.devicestate;

public abstract class AutoStartStrategy extends BaseDeviceState {
	/**
	 * Returns a kotlin Result's raw value (see RawResult): either the outcome of opening a settings
	 * screen or a failure.
	 */
	public abstract Object resolve();
}
