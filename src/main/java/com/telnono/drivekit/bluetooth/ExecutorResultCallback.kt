/*
 * Implements a Result<Unit> callback that re-dispatches each result onto the gatt manager's serial
 * executor, so the wrapped callback runs there rather than on the caller's thread. A null callback
 * still schedules a task, and that task does nothing.
 */
package com.telnono.drivekit.bluetooth

import com.telnono.octokit.extensions.launchCatchingOn
import com.telnono.octokit.extensions.success

/**
 * Forwards an operation result to [callback] on the gatt manager's serial executor.
 */
internal class ExecutorResultCallback(
    private val gattManager: GattManager,
    private val callback: ((Result<Unit>) -> Unit)?
) : ((Result<Unit>) -> Unit) {

    override fun invoke(result: Result<Unit>) {
        handleResult(result)
    }
    private fun handleResult(result: Result<Unit>) {
        if (result.isFailure) {
            // A failure is passed on as a new Result carrying the same exception. A success is
            // passed on as a fresh success Result.
            gattManager.serialExecutor.launchCatchingOn(callback) { reportFailure(callback, result) }
        } else {
            gattManager.serialExecutor.launchCatchingOn(callback) { reportSuccess(callback) }
        }
    }
    private fun reportFailure(callback: ((Result<Unit>) -> Unit)?, result: Result<Unit>) = callback?.let {
        // Non-null here because reportFailure is only called when result.isFailure is true.
        val exception = result.exceptionOrNull()!!
        it(Result.failure(exception))
    }
    private fun reportSuccess(callback: ((Result<Unit>) -> Unit)?) = callback?.let {
        it(Result.success())
    }
}
