/*
 * Stores, reads, updates and deletes log rows in the SQLite table logs through Room. Inserts go
 * through one insertion adapter, and fixed-text writes go through shared compiled statements built
 * once in the constructor; each write runs in its own transaction and hands its statement back in
 * a finally block. Reads turn cursor rows into LogEntity objects, storing severity as an integer
 * through a SeverityConverter and sent as 1 or 0. updateKey fills key columns on rows that have
 * none, findUnsent selects unsent rows that carry both keys in timestamp order, markSent flags
 * rows by id, and deleteSent removes flagged rows.
 */
package com.telnono.rorschach.storage.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telnono.rorschach.storage.SeverityConverter;
import com.telnono.rorschach.storage.model.LogEntity;
import com.telnono.rorschach.storage.model.LogSeverity;
import com.telnono.rorschach.storage.model.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO implementation for the {@code logs} table.
 */
@SuppressWarnings("unchecked")
public final class LogDaoImpl implements LogDao {

    /**
     * Database every method runs against; it is used to open and close transactions, run queries
     * and compile the SQL that markSent builds at call time.
     */
    private final RoomDatabase __db;
    /**
     * Compiles the INSERT from createQuery and fills it through bindEntity; insert is its only
     * caller here.
     */
    private final EntityInsertionAdapter<LogEntity> __insertionAdapterOfLogEntity;
    /**
     * Each shared statement wraps one fixed SQL string from its createQuery; a caller acquires it,
     * binds arguments, executes it and must release it so the next caller can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDeleteSent;
    private final SharedSQLiteStatement __preparedStmtOfUpdateKey;
    private final SharedSQLiteStatement __preparedStmtOfMarkSent;

    /**
     * Converts LogSeverity to the integer kept in the severity column and back; the same instance
     * serves inserts, reads and the threshold in findUnsent, so stored values and comparisons use
     * one mapping.
     */
    private final SeverityConverter severityConverter = new SeverityConverter();

    public LogDaoImpl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfLogEntity = new EntityInsertionAdapter<LogEntity>(db) {
            @Override
            protected String createQuery() {
                // OR ABORT makes an insert whose id already exists fail with an exception instead
                // of replacing the row; bindEntity fills the thirteen placeholders in exactly this
                // column order.
                return "INSERT OR ABORT INTO `logs` (`id`,`timestamp`,`severity`,`facility`,`shortMessage`,`fullMessage`,`filename`,`line`,`funcname`,`sessionId`,`keyName`,`keyValue`,`sent`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, LogEntity value) {
                bindEntity(stmt, value);
            }
        };
        this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // A row goes when its timestamp plus the age is before now; with age 1000 and now
                // 5000, timestamps below 4000 are deleted, and 4000 itself stays because 4000 +
                // 1000 is not less than 5000.
                return "DELETE FROM logs WHERE (timestamp + ?) < ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM logs";
            }
        };
        this.__preparedStmtOfDeleteSent = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM logs WHERE sent = 1";
            }
        };
        this.__preparedStmtOfUpdateKey = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Only rows missing both key columns are changed, so a row that already has a key
                // name or a key value keeps it.
                return "UPDATE logs SET keyName = ?, keyValue = ? " +
                        "WHERE keyName IS NULL AND keyValue IS NULL";
            }
        };
        this.__preparedStmtOfMarkSent = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return "UPDATE logs SET sent = 1 WHERE id = ?";
            }
        };
    }

    /** Type converters this DAO requires; none. */
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Placeholder i must match the i-th column of the INSERT list, so adding or reordering a
     * column means changing both. Only fullMessage, keyName and keyValue are checked for null and
     * bound as SQL NULL; the other strings are bound as they are.
     */
    private void bindEntity(SupportSQLiteStatement stmt, LogEntity value) {
        stmt.bindString(1, value.getId());
        stmt.bindLong(2, value.getTimestamp());
        stmt.bindLong(3, (long) severityConverter.toInt(value.getSeverity()));
        stmt.bindString(4, value.getFacility());
        stmt.bindString(5, value.getShortMessage());
        if (value.getFullMessage() == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindString(6, value.getFullMessage());
        }
        stmt.bindString(7, value.getFilename());
        stmt.bindLong(8, (long) value.getLine());
        stmt.bindString(9, value.getFuncname());
        stmt.bindString(10, value.getSessionId());
        if (value.getKeyName() == null) {
            stmt.bindNull(11);
        } else {
            stmt.bindString(11, value.getKeyName());
        }
        if (value.getKeyValue() == null) {
            stmt.bindNull(12);
        } else {
            stmt.bindString(12, value.getKeyValue());
        }
        // The boolean is stored as 1 or 0, which is what deleteSent and findUnsent compare
        // against.
        stmt.bindLong(13, value.getSent() ? 1L : 0L);
    }

    /**
     * Finds each column by name rather than by position, so raw queries with another projection
     * still map. A column absent from the result gives null for strings and severity, 0 for
     * timestamp and line, and false for sent.
     */
    private LogEntity readEntity(Cursor cursor) {
        int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "id");
        int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(cursor, "timestamp");
        int _cursorIndexOfSeverity = CursorUtil.getColumnIndex(cursor, "severity");
        int _cursorIndexOfFacility = CursorUtil.getColumnIndex(cursor, "facility");
        int _cursorIndexOfShortMessage = CursorUtil.getColumnIndex(cursor, "shortMessage");
        int _cursorIndexOfFullMessage = CursorUtil.getColumnIndex(cursor, "fullMessage");
        int _cursorIndexOfFilename = CursorUtil.getColumnIndex(cursor, "filename");
        int _cursorIndexOfLine = CursorUtil.getColumnIndex(cursor, "line");
        int _cursorIndexOfFuncname = CursorUtil.getColumnIndex(cursor, "funcname");
        int _cursorIndexOfSessionId = CursorUtil.getColumnIndex(cursor, "sessionId");
        int _cursorIndexOfKeyName = CursorUtil.getColumnIndex(cursor, "keyName");
        int _cursorIndexOfKeyValue = CursorUtil.getColumnIndex(cursor, "keyValue");
        int _cursorIndexOfSent = CursorUtil.getColumnIndex(cursor, "sent");
        final String _id = _cursorIndexOfId == -1 ? null : cursor.getString(_cursorIndexOfId);
        final long _timestamp = _cursorIndexOfTimestamp == -1 ? 0L : cursor.getLong(_cursorIndexOfTimestamp);
        final com.telnono.rorschach.storage.model.LogSeverity _severity;
        if (_cursorIndexOfSeverity == -1) {
            _severity = null;
        } else {
            _severity = severityConverter.fromInt(cursor.getInt(_cursorIndexOfSeverity));
        }
        final String _facility = _cursorIndexOfFacility == -1 ? null : cursor.getString(_cursorIndexOfFacility);
        final String _shortMessage = _cursorIndexOfShortMessage == -1 ? null : cursor.getString(_cursorIndexOfShortMessage);
        final String _fullMessage;
        // An absent column or a stored SQL NULL both become a Java null for this optional field.
        if (_cursorIndexOfFullMessage == -1 || cursor.isNull(_cursorIndexOfFullMessage)) {
            _fullMessage = null;
        } else {
            _fullMessage = cursor.getString(_cursorIndexOfFullMessage);
        }
        final String _filename = _cursorIndexOfFilename == -1 ? null : cursor.getString(_cursorIndexOfFilename);
        final int _line = _cursorIndexOfLine == -1 ? 0 : cursor.getInt(_cursorIndexOfLine);
        final String _funcname = _cursorIndexOfFuncname == -1 ? null : cursor.getString(_cursorIndexOfFuncname);
        final String _sessionId = _cursorIndexOfSessionId == -1 ? null : cursor.getString(_cursorIndexOfSessionId);
        final String _keyName;
        if (_cursorIndexOfKeyName == -1 || cursor.isNull(_cursorIndexOfKeyName)) {
            _keyName = null;
        } else {
            _keyName = cursor.getString(_cursorIndexOfKeyName);
        }
        final String _keyValue;
        if (_cursorIndexOfKeyValue == -1 || cursor.isNull(_cursorIndexOfKeyValue)) {
            _keyValue = null;
        } else {
            _keyValue = cursor.getString(_cursorIndexOfKeyValue);
        }
        final boolean _sent;
        if (_cursorIndexOfSent == -1) {
            _sent = false;
        } else {
            // Any non-zero stored value reads as true, not only 1.
            _sent = cursor.getInt(_cursorIndexOfSent) != 0;
        }
        return new LogEntity(_id, _timestamp, _severity, _facility, _shortMessage, _fullMessage,
                _filename, _line, _funcname, _sessionId, _keyName, _keyValue, _sent);
    }

    /**
     * If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
     * transaction back and the exception reaches the caller. The returned value is the row id from
     * insertAndReturnId.
     */
    @Override
    public long insert(LogEntity log) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfLogEntity.insertAndReturnId(log);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteOlderThan(long olderThanMillis, long nowMillis) {
        __db.assertNotSuspendingTransaction();
        // Arguments are bound before the transaction begins; the outer finally still releases the
        // shared statement if the delete or the transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        _stmt.bindLong(1, olderThanMillis);
        _stmt.bindLong(2, nowMillis);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
            __db.beginTransaction();
            try {
                // With no WHERE clause every row is removed, sent or not.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void deleteSent() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSent.acquire();
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteSent.release(_stmt);
        }
    }

    /**
     * Runs a caller-built query and maps every row through readEntity, in cursor order; a query
     * that matches nothing returns an empty list. The cursor is closed in finally even when
     * reading a row throws.
     */
    @Override
    public List query(SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        // false asks for no copy of the cursor, and null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            final ArrayList<LogEntity> _result = new ArrayList<LogEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LogEntity _item;
                _item = readEntity(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public List queryFiltered(
            List<com.telnono.rorschach.storage.model.LogSeverity> severities,
            List<String> facilities,
            Long from,
            Long to,
            Integer limit,
            com.telnono.rorschach.storage.model.SortOrder sortOrder
    ) {
        // Passes this DAO and every filter argument unchanged to LogDao.Helper.queryFiltered and
        // returns its list.
        return LogDao.Helper.queryFiltered(this, severities, facilities, from, to, limit, sortOrder);
    }

    @Override
    public List findUnsent(
            com.telnono.rorschach.storage.model.LogSeverity minSeverity,
            Long from,
            Long to
    ) {
        // Keeps rows whose stored severity integer is at most the converter's integer for
        // minSeverity. A null bound switches its own test off: from 100 and to 200 keep timestamps
        // 100 to 199, while a null from leaves only the upper limit. Rows must also be unsent and
        // have both keys, and come oldest first.
        final String _sql = "SELECT * FROM logs "
                + "WHERE severity <= ? "
                + "AND (? IS NULL OR timestamp >= ?) "
                + "AND(? IS NULL OR timestamp < ?) "
                + "AND sent = 0 "
                + "AND keyName IS NOT NULL AND keyValue IS NOT NULL "
                + "ORDER BY timestamp ASC";
        // Takes a query object with five argument slots from Room's pool; the finally block
        // releases it after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
        _statement.bindLong(1, severityConverter.toInt(minSeverity));
        if (from == null) {
            _statement.bindNull(2);
        } else {
            // from is bound twice because the null check and the comparison are separate
            // placeholders, slots 2 and 3; to fills slots 4 and 5 the same way.
            _statement.bindLong(2, from);
        }
        if (from == null) {
            _statement.bindNull(3);
        } else {
            _statement.bindLong(3, from);
        }
        if (to == null) {
            _statement.bindNull(4);
        } else {
            _statement.bindLong(4, to);
        }
        if (to == null) {
            _statement.bindNull(5);
        } else {
            _statement.bindLong(5, to);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // These lookups throw if a column is missing, unlike readEntity; SELECT * from logs
            // returns every table column, so each lookup finds its column.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
            final int _cursorIndexOfFacility = CursorUtil.getColumnIndexOrThrow(_cursor, "facility");
            final int _cursorIndexOfShortMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "shortMessage");
            final int _cursorIndexOfFullMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "fullMessage");
            final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
            final int _cursorIndexOfLine = CursorUtil.getColumnIndexOrThrow(_cursor, "line");
            final int _cursorIndexOfFuncname = CursorUtil.getColumnIndexOrThrow(_cursor, "funcname");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfKeyName = CursorUtil.getColumnIndexOrThrow(_cursor, "keyName");
            final int _cursorIndexOfKeyValue = CursorUtil.getColumnIndexOrThrow(_cursor, "keyValue");
            final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
            final ArrayList<LogEntity> _result =
                    new ArrayList<LogEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LogEntity _item;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final com.telnono.rorschach.storage.model.LogSeverity _tmpSeverity;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSeverity);
                // The stored integer goes through the same converter that bindEntity used on
                // insert.
                _tmpSeverity = severityConverter.fromInt(_tmp);
                final String _tmpFacility;
                _tmpFacility = _cursor.getString(_cursorIndexOfFacility);
                final String _tmpShortMessage;
                _tmpShortMessage = _cursor.getString(_cursorIndexOfShortMessage);
                final String _tmpFullMessage;
                // Only the three nullable columns are checked for SQL NULL; the others are read
                // straight from the cursor.
                if (_cursor.isNull(_cursorIndexOfFullMessage)) {
                    _tmpFullMessage = null;
                } else {
                    _tmpFullMessage = _cursor.getString(_cursorIndexOfFullMessage);
                }
                final String _tmpFilename;
                _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
                final int _tmpLine;
                _tmpLine = _cursor.getInt(_cursorIndexOfLine);
                final String _tmpFuncname;
                _tmpFuncname = _cursor.getString(_cursorIndexOfFuncname);
                final String _tmpSessionId;
                _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
                final String _tmpKeyName;
                if (_cursor.isNull(_cursorIndexOfKeyName)) {
                    _tmpKeyName = null;
                } else {
                    _tmpKeyName = _cursor.getString(_cursorIndexOfKeyName);
                }
                final String _tmpKeyValue;
                if (_cursor.isNull(_cursorIndexOfKeyValue)) {
                    _tmpKeyValue = null;
                } else {
                    _tmpKeyValue = _cursor.getString(_cursorIndexOfKeyValue);
                }
                final boolean _tmpSent;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
                // Any non-zero value counts as sent, matching readEntity.
                _tmpSent = _tmp_1 != 0;
                _item = new LogEntity(_tmpId, _tmpTimestamp, _tmpSeverity, _tmpFacility,
                        _tmpShortMessage, _tmpFullMessage, _tmpFilename, _tmpLine, _tmpFuncname,
                        _tmpSessionId, _tmpKeyName, _tmpKeyValue, _tmpSent);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Binds both key strings and then fills them into every row that has neither key, in one
     * transaction, so rows inserted earlier without keys become eligible for findUnsent.
     */
    @Override
    public void updateKey(String keyName, String keyValue) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateKey.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, keyName);
        _argIndex = 2;
        _stmt.bindString(_argIndex, keyValue);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateKey.release(_stmt);
        }
    }

    /**
     * The SQL is built on each call because the IN list needs one placeholder per id; three ids
     * give IN (?,?,?), bound in list order at slots 1 to 3. An id given twice adds a second
     * placeholder but still sets its row once.
     */
    @Override
    public void markSent(List<String> ids) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE logs SET sent = 1 WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled on the database for this call alone rather than taken from a shared statement,
        // because its text depends on the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : ids) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            // All listed rows are flagged in one statement inside one transaction, so either every
            // matched row becomes sent or none does.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
