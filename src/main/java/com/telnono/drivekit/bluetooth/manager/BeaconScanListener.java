/*
 * Listener given a list of AltBeacon Beacon objects after a ranging pass.
 */
package com.telnono.drivekit.bluetooth.manager;

import java.util.List;

import org.altbeacon.beacon.Beacon;

public interface BeaconScanListener {
	void onBeaconsRanged(List<? extends Beacon> beacons);
}
