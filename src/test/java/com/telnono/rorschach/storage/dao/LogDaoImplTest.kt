/*
 * Tests the log DAO against an in-memory Room database. Each test inserts lines through a helper,
 * then checks which ids the filtering, unsent-search and cleanup queries return, and in what
 * order.
 */
package com.telnono.rorschach.storage.dao

import androidx.room.Room
import androidx.test.platform.app.InstrumentationRegistry
import com.telnono.rorschach.storage.RorschachDatabase
import com.telnono.rorschach.storage.model.LogEntity
import com.telnono.rorschach.storage.model.LogSeverity
import com.telnono.rorschach.storage.model.SortOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogDaoImplTest {

    private val db = Room.inMemoryDatabaseBuilder(
        InstrumentationRegistry.getInstrumentation().targetContext, RorschachDatabase::class.java
    ).allowMainThreadQueries().build()
    private val dao = db.logDao

    @After
    fun close() = db.close()

    /**
     * Inserts the line as soon as it is built; the key value is passed for two of the entity's
     * fields.
     */
    private fun line(id: String, timestamp: Long, severity: LogSeverity = LogSeverity.INFO, facility: String = "TRIP",
                     key: String? = "k", sent: Boolean = false) =
        LogEntity(id, timestamp, severity, facility, "m$id", null, "F.kt", 1, "f", "s", key, key, sent)
            .also { dao.insert(it) }

    private fun List<LogEntity>.ids() = map { it.id }

    @Test
    fun findUnsentKeepsKeyedUnsentLinesAtOrAboveSeverityWithinBounds() {
        line("a", 100, LogSeverity.ERROR)
        line("b", 200, LogSeverity.WARNING)
        line("c", 300, LogSeverity.INFO)
        line("d", 150, LogSeverity.FATAL, key = null)
        line("e", 250, LogSeverity.FATAL, sent = true)
        line("f", 50, LogSeverity.FATAL)

        // Results come in ascending timestamp order, so f at 50 is first. c is below WARNING, d
        // has no key and e is already sent.
        assertEquals(listOf("f", "a", "b"), dao.findUnsent(LogSeverity.WARNING, null, null).ids())
        // With bounds 100 and 200, a at 100 is kept but b at 200 is not, so the lower bound is
        // inclusive and the upper one exclusive.
        assertEquals(listOf("a"), dao.findUnsent(LogSeverity.WARNING, 100L, 200L).ids())

        dao.updateKey("k2", "v2")
        // After updateKey, d, whose key was null, is returned, while a keeps key "k", as the next
        // line checks.
        assertEquals(listOf("f", "a", "d"), dao.findUnsent(LogSeverity.ERROR, null, null).ids())
        assertEquals("k", dao.queryFiltered().first { it.id == "a" }.keyName)
    }

    @Test
    fun queryFilteredAppliesEachFilterSortAndLimit() {
        line("a", 100, LogSeverity.ERROR, "GPS")
        line("b", 200, LogSeverity.DEBUG, "GPS")
        line("c", 300, LogSeverity.ERROR, "TRIP")
        line("d", 400, LogSeverity.ERROR, "GPS")

        assertEquals(listOf("a", "b", "c", "d"), dao.queryFiltered(severities = emptyList(), facilities = emptyList()).ids())
        assertEquals(listOf("a", "d"), dao.queryFiltered(listOf(LogSeverity.ERROR), listOf("GPS")).ids())
        assertEquals(listOf("b", "c"), dao.queryFiltered(from = 200L, to = 400L).ids())
        assertEquals(listOf("d", "c"), dao.queryFiltered(limit = 2, sortOrder = SortOrder.DESCENDING).ids())
    }

    @Test
    fun cleanUpDeletesOldLinesAndSentLines() {
        line("old", 13_599_999)
        line("edge", 13_600_000)
        line("sent", 50_000_000, sent = true)
        line("new", 90_000_000)

        // The cutoff is 100,000,000 − 86,400,000 = 13,600,000. Old at 13,599,999 is deleted, edge
        // at exactly the cutoff stays, and sent is kept.
        dao.deleteOlderThan(86_400_000, 100_000_000)
        assertEquals(listOf("edge", "sent", "new"), dao.queryFiltered().ids())
        dao.markSent(listOf("edge"))
        dao.deleteSent()
        assertEquals(listOf("new"), dao.queryFiltered().ids())
    }
}
