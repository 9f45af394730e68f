package com.telnono.drivekit.bluetooth.interactor

import com.telnono.drivekit.bluetooth.model.BleTarget

/**
 * An interactor whose characteristic can notify its values; they reach [onResult]'s observers.
 */
interface NotificationToggler<T> : BleCallbackInteractor<T> {

    /**
     * Switches the tag's notifying only; observers added through onResult are not removed here.
     */
    fun setNotifying(enabled: Boolean, priority: BleTarget = BleTarget.DEFAULT, callback: (Result<Unit>) -> Unit) =
        processor.setNotifying(characteristic, enabled, priority, callback)
}
