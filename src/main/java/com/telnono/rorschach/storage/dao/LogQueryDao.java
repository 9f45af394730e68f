package com.telnono.rorschach.storage.dao;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/**
 * Runs a raw SQL query against the logs table.
 */
public interface LogQueryDao {

    /**
     * The caller's query decides which columns come back.
     */
    List query(SupportSQLiteQuery query);
}
