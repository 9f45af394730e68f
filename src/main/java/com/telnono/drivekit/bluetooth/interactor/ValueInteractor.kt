package com.telnono.drivekit.bluetooth.interactor

/**
 * An interactor for a characteristic the tag is read and notified through, never written.
 */
interface ValueInteractor<T> : NotificationToggler<T>
