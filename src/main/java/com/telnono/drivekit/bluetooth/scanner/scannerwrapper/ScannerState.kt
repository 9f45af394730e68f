package com.telnono.drivekit.bluetooth.scanner.scannerwrapper

/**
 * State of the beacon scanner: SCANNING while it ranges for listeners.
 */
enum class ScannerState {
    /**
     * Not scanning, so listeners get no ranging results.
     */
    IDLE,
    SCANNING
}
