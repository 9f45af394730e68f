/*
 * Runs a no-argument callback only when the Result succeeded. On failure, the result and its
 * exception are ignored.
 */
package com.telnono.drivekit.bluetooth.manager

class SuccessCallback(private val callback: () -> Unit) : (Result<Unit>) -> Unit {

    override fun invoke(p1: Result<Unit>) {
        notifySuccess(p1)
    }

    private fun notifySuccess(result: Result<Unit>) {
        if (result.isSuccess) callback()
    }

}
