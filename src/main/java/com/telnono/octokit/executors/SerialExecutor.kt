package com.telnono.octokit.executors

import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs its tasks one at a time, in the order given, on [executor]. A task that throws is logged and
 * the next one runs.
 */
open class SerialExecutor(private val executor: Executor = sharedPool) : Executor {

    private val lock = Any()
    private val tasks = ArrayDeque<Runnable>()
    private var running = false

    override fun execute(command: Runnable) {
        synchronized(lock) {
            offer(command)
            // A runNext chain is already draining the queue and will pick this task up.
            if (running) return
            running = true
        }
        // Called outside the lock, so the wrapped executor never runs under it.
        runNext()
    }

    /** Queues [task]; called with the queue locked. */
    protected open fun offer(task: Runnable) = tasks.addLast(task)

    /** Takes the task to run next; called with the queue locked. */
    protected open fun poll(): Runnable? = tasks.removeFirstOrNull()

    private fun runNext() {
        // running is cleared under the same lock as offer, so a task added right after starts a
        // new chain instead of waiting.
        val task = synchronized(lock) { poll() ?: null.also { running = false } } ?: return
        try {
            executor.execute {
                try {
                    task.run()
                } catch (t: Throwable) {
                    Log.e("octokit", "Serial task failed", t)
                } finally {
                    // Chains on after each task, even one that threw, so one task runs at a time
                    // and order is kept.
                    runNext()
                }
            }
        } catch (t: Throwable) {
            // Reset so a later execute can start a chain again; the polled task does not run and
            // the rest stay queued.
            synchronized(lock) { running = false }
            throw t
        }
    }

    internal companion object {
        /**
         * Threads are made as needed and are daemon, so idle ones never keep the process alive.
         */
        val sharedPool: Executor by lazy {
            Executors.newCachedThreadPool { runnable -> Thread(runnable, "octokit-serial").apply { isDaemon = true } }
        }
    }
}
