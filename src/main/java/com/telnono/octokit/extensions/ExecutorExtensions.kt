package com.telnono.octokit.extensions

import android.os.Looper
import android.util.Log
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.executors.HandlerExecutor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Runs [task] on this executor. */
fun Executor.launch(task: Runnable) = execute(task)

/** Runs [block] on this executor once [delay] has passed. */
fun Executor.launchAfter(delay: Long, unit: TimeUnit, block: () -> Unit) {
    // A ScheduledExecutorService does the waiting itself; any other executor gets a separate
    // delayed task that hands the block over when it falls due.
    if (this is ScheduledExecutorService) {
        schedule(Runnable(block), delay, unit)
    } else {
        delayedTask(delay, unit) { execute(block) }
    }
}

/**
 * Runs [block] on this executor and waits for it at most [timeout]; runs it right away when this
 * executor's thread is the caller's. Returns whether the block finished in time.
 */
fun Executor.launchAndWait(timeout: Long, unit: TimeUnit, block: () -> Unit): Boolean {
    // On the executor's own looper the block runs inline. Posting it and then waiting would block
    // the very thread that has to run it, so the call would always time out.
    if (this is HandlerExecutor && handler.looper == Looper.myLooper()) {
        block()
        return true
    }
    val done = CountDownLatch(1)
    execute {
        try {
            block()
        } finally {
            done.countDown()
        }
    }
    // Returns false on timeout. The block is not cancelled and may still run later.
    return done.await(timeout, unit)
}

/**
 * Runs [block] on this executor; a throwable it raises is handed to [callback] as a failure.
 */
fun <T> Executor.launchCatchingOn(callback: ((Result<T>) -> Unit)?, block: () -> Unit) = execute {
    try {
        block()
    } catch (t: Throwable) {
        // Without a callback the throwable is only logged and is never rethrown.
        if (callback != null) callback(Result.failure(t)) else Log.w("octokit", "Launched task failed", t)
    }
}

fun Result.Companion.success(): Result<Unit> = success(Unit)
