/*
 * Writes lines through Log into the Room log table and follows them through the DAO: two stored
 * lines are read back as unsent, one is marked sent, and deleting sent rows leaves the other.
 * Every DAO call runs on one worker thread. The first read polls because rows show up only some
 * time after the Log calls.
 */
package com.telnono.drivekit.logger

import androidx.test.platform.app.InstrumentationRegistry
import com.telnono.rorschach.storage.RorschachDatabase
import com.telnono.rorschach.storage.model.LogEntity
import com.telnono.rorschach.storage.model.LogSeverity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class LogTest {

    @Test
    fun localLineIsStoredReadBackMarkedSentAndCleaned() {
        val context = InstrumentationRegistry.getInstrumentation().targetContext
        val dao = RorschachDatabase.getInstance(context).logDao
        // Room refuses the main thread, where the test runs.
        val worker = Executors.newSingleThreadExecutor()
        // Blocks until the worker has run block; an exception thrown there comes back from
        // Future.get wrapped in an ExecutionException.
        fun <T> onWorker(block: () -> T): T = worker.submit(block).get()
        // Polls up to 100 times, 20 ms apart (about 2 s), until at least count unsent rows exist,
        // then makes one last read whatever it holds, so a shortfall surfaces in the assertions
        // rather than here.
        fun unsentAfter(count: Int): List<LogEntity> {
            repeat(100) {
                val rows = onWorker { dao.findUnsent(LogSeverity.VERBOSE, null, null) }
                if (rows.size >= count) return rows
                Thread.sleep(20)
            }
            return onWorker { dao.findUnsent(LogSeverity.VERBOSE, null, null) }
        }

        Log.setContext(context)
        Log.i("Before the id", tag = LogTag.NETWORK, target = LogTarget.LOCAL)
        Log.setSdkInstanceId("instance-1")
        // Only lines not limited to the console are expected in the table: this CONSOLE line must
        // never be stored, while the error line below, given no target, is.
        Log.d("Console only", tag = LogTag.NETWORK, target = LogTarget.CONSOLE)
        Log.e("Heartbeat failed", "Heartbeat failed: details", IllegalStateException("boom"), tag = LogTag.HEARTBEAT)

        val unsent = unsentAfter(2)
        assertEquals(listOf("Before the id", "Heartbeat failed"), unsent.map { it.shortMessage })
        // Even the line logged before setSdkInstanceId is expected to carry the id, and each row
        // keeps the file name of the calling code.
        assertTrue(unsent.all { it.keyValue == "instance-1" && it.filename == "LogTest.kt" })
        val heartbeat = unsent[1]
        assertEquals(LogSeverity.ERROR, heartbeat.severity)
        assertEquals("HEARTBEAT", heartbeat.facility)
        // The full message is the detailed text, a newline, then the exception's string form;
        // further lines may follow.
        assertTrue(heartbeat.fullMessage!!.startsWith("Heartbeat failed: details\njava.lang.IllegalStateException: boom"))

        onWorker { dao.markSent(listOf(heartbeat.id)) }
        assertEquals(listOf("Before the id"), onWorker { dao.findUnsent(LogSeverity.VERBOSE, null, null) }.map { it.shortMessage })
        onWorker { dao.deleteSent() }
        // queryFiltered with no arguments returns every remaining row, which is only the line
        // never marked sent.
        assertEquals(listOf("Before the id"), onWorker { dao.queryFiltered() }.map { it.shortMessage })
        worker.shutdown()
    }
}
