/*
 * Callback reporting a connection change as an UpdateState plus the DeviceInfo involved.
 */
package com.telnono.drivekit.bluetooth.connection.nordic;

import com.telnono.drivekit.bluetooth.model.DeviceInfo;
import com.telnono.drivekit.bluetooth.model.UpdateState;

public interface NordicConnectionCallback {
	void onConnectionChanged(UpdateState updateState, DeviceInfo deviceInfo);
}
