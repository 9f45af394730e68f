/*
 * Sends each log line to Logcat, to a Room log table, or both, depending on the target. The table
 * is reached only after setContext stores its DAO, and the id from setSdkInstanceId goes with each
 * stored line and to the store's updateKey once both are known. The two setters may be called in
 * either order. Database work runs on one daemon thread in submission order, while each entity is
 * built on the caller's thread so its time and call site are those of the call.
 */
package com.telnono.drivekit.logger

import android.content.Context
import com.telnono.rorschach.storage.RorschachDatabase
import com.telnono.rorschach.storage.dao.LogDao
import com.telnono.rorschach.storage.model.LogEntity
import com.telnono.rorschach.storage.model.LogSeverity
import java.util.UUID
import java.util.concurrent.Executors
import android.util.Log as AndroidLog

/**
 * The SDK's logger. Each line goes to the Android console and to the local log store, or only to
 * the given [LogTarget]. Lines for the store are dropped until [setContext] gives it a context.
 */
object Log {

    private const val INSTANCE_ID_KEY = "sdkInstanceId"

    /**
     * Generated once when the object loads, so every line from one process shares it.
     */
    private val sessionId = UUID.randomUUID().toString()

    // One thread keeps stored lines in call order and off the caller's thread.
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "drivekit-log").apply { isDaemon = true } }

    @Volatile
    private var store: LogDao? = null

    @Volatile
    private var sdkInstanceId: String? = null

    /**
     * Whichever of setContext and setSdkInstanceId runs second queues the updateKey call, so the
     * id reaches the store in either order.
     */
    fun setContext(context: Context) {
        val dao = RorschachDatabase.getInstance(context).logDao
        store = dao
        sdkInstanceId?.let { id -> executor.execute { dao.updateKey(INSTANCE_ID_KEY, id) } }
    }

    /**
     * New lines carry the id; stored lines that have none yet are given it.
     */
    fun setSdkInstanceId(instanceId: String) {
        sdkInstanceId = instanceId
        store?.let { dao -> executor.execute { dao.updateKey(INSTANCE_ID_KEY, instanceId) } }
    }

    fun v(text: String, fullText: String? = null, throwable: Throwable? = null, tag: LogTag, target: LogTarget? = null) =
        log(LogSeverity.VERBOSE, AndroidLog.VERBOSE, text, fullText, throwable, tag, target)

    fun d(text: String, fullText: String? = null, throwable: Throwable? = null, tag: LogTag, target: LogTarget? = null) =
        log(LogSeverity.DEBUG, AndroidLog.DEBUG, text, fullText, throwable, tag, target)

    fun i(text: String, fullText: String? = null, throwable: Throwable? = null, tag: LogTag, target: LogTarget? = null) =
        log(LogSeverity.INFO, AndroidLog.INFO, text, fullText, throwable, tag, target)

    fun w(text: String, fullText: String? = null, throwable: Throwable? = null, tag: LogTag, target: LogTarget? = null) =
        log(LogSeverity.WARNING, AndroidLog.WARN, text, fullText, throwable, tag, target)

    fun e(text: String, fullText: String? = null, throwable: Throwable? = null, tag: LogTag, target: LogTarget? = null) =
        log(LogSeverity.ERROR, AndroidLog.ERROR, text, fullText, throwable, tag, target)

    fun f(text: String, fullText: String? = null, throwable: Throwable? = null, tag: LogTag, target: LogTarget? = null) =
        log(LogSeverity.FATAL, AndroidLog.ASSERT, text, fullText, throwable, tag, target)

    /**
     * A null target writes to every target.
     */
    private fun log(
        severity: LogSeverity, priority: Int, text: String, fullText: String?, throwable: Throwable?,
        tag: LogTag, target: LogTarget?
    ) {
        val trace = throwable?.stackTraceToString()
        // Logcat gets fullText in place of text when it is present, followed by the stack trace.
        if (target != LogTarget.LOCAL) {
            AndroidLog.println(priority, tag.name, listOfNotNull(fullText ?: text, trace).joinToString("\n"))
        }
        if (target != LogTarget.CONSOLE) {
            // Before setContext there is no store, so the line is dropped here, after Logcat has
            // already received it unless the target is LOCAL.
            val dao = store ?: return
            val instanceId = sdkInstanceId
            // The first stack frame outside this object is the caller of v, d, i, w, e or f, which
            // gives the file, line and method. If no such frame exists, these become empty or 0.
            val caller = Throwable().stackTrace.firstOrNull { it.className != Log::class.java.name }
            val entity = LogEntity(
                UUID.randomUUID().toString(), System.currentTimeMillis(), severity, tag.name, text,
                listOfNotNull(fullText, trace).joinToString("\n").ifEmpty { null },
                caller?.fileName ?: "", caller?.lineNumber ?: 0, caller?.methodName ?: "", sessionId,
                instanceId?.let { INSTANCE_ID_KEY }, instanceId, false
            )
            // A failed insert is only reported to Logcat and is never thrown on the log thread.
            executor.execute {
                runCatching { dao.insert(entity) }.onFailure { AndroidLog.e(tag.name, "Failed to store log line", it) }
            }
        }
    }
}
