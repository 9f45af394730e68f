/*
 * Executor that posts each command to the handler's looper.
 */
package com.telnono.octokit.executors

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * Runs tasks on the thread of [handler]'s looper.
 */
class HandlerExecutor(internal val handler: Handler) : Executor {

    override fun execute(command: Runnable) {
        // post returns false once the looper is quitting, and the command is then rejected.
        if (!handler.post(command)) throw RejectedExecutionException("${handler.looper} is quitting")
    }

    /**
     * Each access builds a new instance.
     */
    companion object {
        /** The main thread. */
        val MAIN: HandlerExecutor
            get() = HandlerExecutor(Handler(Looper.getMainLooper()))
    }
}
