/*
 * Scan callback: signals a start, delivers batches of ScanResult, or passes the Throwable of a
 * failure.
 */
package com.telnono.drivekit.bluetooth.scanner.scannerwrapper;

import com.telnono.drivekit.bluetooth.scanner.ScanResult;

import java.util.List;

public interface ScannerWrapperCallback {
	void onScanFailed(Throwable throwable);
	void onScanResults(List<ScanResult> results);
	void onScanStarted();
}
