/*
 * Contract for any object that exposes an int identifier through getId.
 */
package com.telnono.drivekit.common;

public interface Identifiable {
	int getId();
}
