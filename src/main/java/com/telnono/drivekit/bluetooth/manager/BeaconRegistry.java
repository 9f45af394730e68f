/*
 * Declares a final class that has no fields or methods of its own.
 */
package com.telnono.drivekit.bluetooth.manager;

public final class BeaconRegistry {
}
