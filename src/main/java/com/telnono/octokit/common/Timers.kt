package com.telnono.octokit.common

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

private const val TAG = "octokit"

/**
 * Daemon, so pending tasks never keep the process alive; all delayed tasks share this one thread,
 * so a slow task delays the rest.
 */
private val delayedTaskTimer by lazy { Timer("octokit-delayed-tasks", true) }

private fun timerTask(action: (TimerTask) -> Unit): TimerTask = object : TimerTask() {
    override fun run() {
        // An uncaught exception would kill the timer thread and every task pending on it.
        try {
            // Gets its own TimerTask, so the action can cancel() itself.
            action(this)
        } catch (t: Throwable) {
            Log.e(TAG, "Timer task failed", t)
        }
    }
}

/**
 * Runs [task] once after [delayInMillis] on a shared daemon timer. The returned task is already
 * scheduled; cancel() it to drop the run.
 */
fun delayedTask(delayInMillis: Long, task: (delayedTask: TimerTask) -> Unit): TimerTask =
    timerTask(task).also { delayedTaskTimer.schedule(it, delayInMillis.coerceAtLeast(0L)) }

/**
 * Converted to millis: 2 SECONDS schedules after 2000 ms.
 */
fun delayedTask(delay: Long, unit: TimeUnit, task: (delayedTask: TimerTask) -> Unit): TimerTask =
    delayedTask(unit.toMillis(delay), task)

/**
 * Starts a new daemon timer that runs [callback] now and then every [period]; cancel() the timer
 * to stop it.
 */
fun fixedRateTimer(period: Long, unit: TimeUnit, callback: () -> Unit): Timer =
    fixedRateTimer(interval = period, timeUnit = unit, action = { callback() })

/**
 * Every call starts its own thread, first run at once; an interval of zero or less makes
 * scheduleAtFixedRate throw.
 */
fun fixedRateTimer(interval: Long, timeUnit: TimeUnit, action: (TimerTask) -> Unit): Timer =
    Timer("octokit-fixed-rate", true).also {
        it.scheduleAtFixedRate(timerTask(action), 0L, timeUnit.toMillis(interval))
    }
