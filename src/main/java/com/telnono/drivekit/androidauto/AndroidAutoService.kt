package com.telnono.drivekit.androidauto

import com.telnono.octokit.observers.ListenedBy

/**
 * Watches the car connection and tells its listeners; nothing is reported before [start].
 */
interface AndroidAutoService : ListenedBy<AndroidAutoListener> {

    fun start()

    /**
     * After stop, a later start reports an already connected car again.
     */
    fun stop()
}
