package com.telnono.drivekit.bluetooth.interactor

/**
 * Combines [CharacteristicWriter] with [NotificationToggler].
 */
interface GattCharacteristicInteractor<T> : CharacteristicWriter<T>, NotificationToggler<T>
