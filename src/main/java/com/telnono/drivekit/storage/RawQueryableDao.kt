package com.telnono.drivekit.storage

import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Raw-query access shared by the DAOs, for queries built at run time. Writes return the number of
 * rows the cursor reports, which for UPDATE and DELETE is none; run them for their effect.
 */
interface RawQueryableDao<T> {

    @RawQuery
    fun getEntitiesWithRawQuery(query: SupportSQLiteQuery): List<T>

    /**
     * Null when the query yields no row; only the first row is read.
     */
    @RawQuery
    fun getEntityWithRawQuery(query: SupportSQLiteQuery): T?

    @RawQuery
    fun updateEntitiesWithRawQuery(query: SupportSQLiteQuery): Int

    /**
     * Arguments bound with ? carry values only, never table or column names.
     */
    @RawQuery
    fun deleteEntitiesWithRawQuery(query: SupportSQLiteQuery): Int

    /**
     * The first column of the first row, or null when there is no row or the value is NULL.
     */
    @RawQuery
    fun getTimestampWithRawQuery(query: SupportSQLiteQuery): Long?
}
