/*
 * Sets DriveKit's Android context before each test and, after it, closes the scope and unloads
 * what the test added. A test calls `provide` to load its definitions, together with a fresh
 * ConfigurationManagerImpl, into the DriveKit scope. It listens through `direct`, so callbacks run
 * inline, and can use `Inbox` for values handed over from other threads.
 */
package com.telnono.drivekit.detectors

import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.implementation.ConfigurationManagerImpl
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.shared.DriveKit
import org.junit.After
import org.junit.Before
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.ScopeDSL
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import kotlin.concurrent.thread
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// DriveKit's Koin scope on Robolectric's app, with the configuration manager and what a test adds.
abstract class DetectorTestBase {

    /**
     * Runs each task on the calling thread, so a listener's effect is visible as soon as the
     * triggering call returns.
     */
    val direct = Executor { it.run() }
    private var extra: Module? = null

    @Before
    fun startKoin() = DriveKitDependencies.setAndroidContext(RuntimeEnvironment.getApplication())

    /**
     * allowOverride = true lets these definitions replace same-typed ones loaded earlier.
     */
    fun provide(definitions: ScopeDSL.() -> Unit) {
        extra = module {
            scope(named<DriveKit>()) {
                scoped<ConfigurationManager> { ConfigurationManagerImpl() }
                definitions()
            }
        }.also { DriveKitDependencies.loadModules(it, allowOverride = true) }
    }

    /**
     * Subclasses set this to true to have the Room database closed after each test.
     */
    open val usesDatabase = false

    /**
     * The block's failure is carried back from the worker thread and rethrown here.
     */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    @After
    fun stopKoin() {
        // The database is closed before closeScope, while the scope can still hand it out.
        if (usesDatabase) offMain { DriveKitDependencies.scope().get<DriveKitRoomDatabase>().close() }
        DriveKitDependencies.closeScope()
        extra?.let { DriveKitDependencies.unloadModules(it) }
    }

    // Values handed over from listener threads; null when none came in time.
    class Inbox<T> {
        private val queue = LinkedBlockingQueue<T>()
        fun put(value: T) = queue.put(value)
        /**
         * Waits up to the given seconds, 5 by default, and returns null if nothing arrives by
         * then.
         */
        fun take(seconds: Long = 5): T? = queue.poll(seconds, TimeUnit.SECONDS)
        fun isEmpty() = queue.isEmpty()
    }
}
