/*
 * Swaps the FIFO queue of SerialExecutor for a priority queue and keeps its one-at-a-time running.
 */
package com.telnono.octokit.executors

import java.util.PriorityQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

/**
 * A [SerialExecutor] whose waiting tasks run by priority, highest first, and in the order given
 * within one priority.
 */
open class PrioritySerialExecutor(executor: Executor) : SerialExecutor(executor) {

    private class Task(val command: Runnable, val priority: Int, val order: Long) : Runnable by command

    private val order = AtomicLong()
    /**
     * Higher priority runs first, and equal priorities run by the increasing counter. For example,
     * waiting tasks (0,#1), (5,#2) and (0,#3) run as #2, #1, #3.
     */
    private val tasks = PriorityQueue(compareByDescending<Task> { it.priority }.thenBy { it.order })

    override fun execute(command: Runnable) = execute(command, DEFAULT_PRIORITY)

    fun execute(command: Runnable, priority: Int) = super.execute(Task(command, priority, order.getAndIncrement()))

    override fun offer(task: Runnable) {
        // The cast holds because both execute overloads wrap commands in Task.
        tasks.add(task as Task)
    }

    override fun poll(): Runnable? = tasks.poll()

    companion object {
        const val DEFAULT_PRIORITY = 0
    }
}
