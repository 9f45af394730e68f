package com.telnono.drivekit.bluetooth.scanner.scannerwrapper

import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag

/**
 * Maps listeners to executors on which to report events.
 */
internal class ListenerRegistry : ListenedBy<ScannerWrapperCallback> {
    /**
     * Each listener is stored with the executor passed at subscribe time, and events are
     * dispatched on that executor.
     */
    override val listeners = SubscriptionsBag<ScannerWrapperCallback>()
}
