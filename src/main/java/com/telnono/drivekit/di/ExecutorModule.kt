/*
 * Supplies the threading objects for the DriveKit scope: one ten-thread pool per scope, and serial
 * executors that run on top of it.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.shared.DriveKit
import com.telnono.octokit.executors.PrioritySerialExecutor
import com.telnono.octokit.executors.SerialExecutor
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ExecutorModule {
    fun Module.defineModule() {
        scope(named<DriveKit>()) {
            // Bound to Executor so the get<Executor>() calls below resolve to this pool.
            scoped<ExecutorService> { Executors.newFixedThreadPool(10) } bind Executor::class
            // Declared with factory, not scoped, so every lookup yields a new instance, all
            // sharing the one pool.
            factory<SerialExecutor> { SerialExecutor(get<Executor>()) } bind SerialExecutor::class
            factory<PrioritySerialExecutor> { PrioritySerialExecutor(get<Executor>()) } bind PrioritySerialExecutor::class
        }
    }
}
