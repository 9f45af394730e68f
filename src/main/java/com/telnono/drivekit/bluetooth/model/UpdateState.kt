/*
 * Sealed set of firmware update steps and results: ProgressState carries an integer progress and
 * FinishedState an optional update record and optional Throwable.
 */
package com.telnono.drivekit.bluetooth.model

sealed class UpdateState {
    data object StartingState: UpdateState()
    data object ConnectingState: UpdateState()
    data object EnablingDfuState: UpdateState()
    data object ValidatingState: UpdateState()
    data object UploadingState: UpdateState()
    data class ProgressState(val progress: Int): UpdateState()
    data class FinishedState(val updateInfo: DeviceUpdateInfo?, val exception: Throwable?): UpdateState()
}
