/*
 * Each time the task fires, it requests the diagnostic status and hands the result to
 * AnomalyStatusHandler along with the task.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import java.util.TimerTask

internal class DelayedTaskAction(private val connection: B810TagConnection) :
    (TimerTask) -> Unit {
    override fun invoke(delayedTask: TimerTask) {
        connection.diagnosticsInteractor.getDiagnosticStatus(callback = AnomalyStatusHandler(connection, delayedTask))
    }
}
