package com.telnono.drivekit.androidauto;

public interface AndroidAutoCallback {
	void onConnected();
	void onDisconnected();
	// Default no-op bodies of the interface methods.
	final class AndroidAutoCallbacks{
		/**
		 * Both methods have empty bodies, so attaching or detaching a callback has no effect and
		 * keeps no reference to it.
		 */
		public static void attach(AndroidAutoCallback callback) {
		}
		public static void detach(AndroidAutoCallback callback){
		}
	}
}
