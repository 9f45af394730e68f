package com.telnono.drivekit.bluetooth.model

sealed class UpdateState {
    data object Starting: UpdateState()
    data object Connecting: UpdateState()
    data object EnablingDFU: UpdateState()
    data object Validating: UpdateState()
    data object Uploading: UpdateState()
    /**
     * No range check is made here, so any Int is accepted as progress.
     */
    data class Progress(val progress: Int): UpdateState()
    /**
     * Both fields are nullable, so one Finished type can stand for success or failure.
     */
    data class Finished(val updateInfo: DeviceUpdateInfo?, val error: Throwable?): UpdateState()
}
