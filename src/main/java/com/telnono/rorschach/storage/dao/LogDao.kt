package com.telnono.rorschach.storage.dao

import androidx.sqlite.db.SimpleSQLiteQuery
import com.telnono.rorschach.storage.SeverityConverter
import com.telnono.rorschach.storage.model.LogEntity
import com.telnono.rorschach.storage.model.LogSeverity
import com.telnono.rorschach.storage.model.SortOrder

/**
 * Access to the `logs` table; [LogDaoImpl] implements it.
 */
interface LogDao : LogQueryDao {

    fun insert(log: LogEntity): Long

    /**
     * Deletes lines stamped more than [olderThanMillis] before [nowMillis].
     */
    fun deleteOlderThan(olderThanMillis: Long, nowMillis: Long)

    fun deleteAll()

    fun deleteSent()

    /**
     * A null or empty list, or a null bound, drops its test; from is inclusive, to exclusive.
     */
    fun queryFiltered(
        severities: List<@JvmSuppressWildcards LogSeverity>? = null,
        facilities: List<String>? = null,
        from: Long? = null,
        to: Long? = null,
        limit: Int? = null,
        sortOrder: SortOrder = SortOrder.ASCENDING
    ): List<LogEntity> = Helper.queryFiltered(this, severities, facilities, from, to, limit, sortOrder)

    /**
     * Unsent lines that carry a key, of [minSeverity] or more severe, oldest first.
     */
    fun findUnsent(minSeverity: LogSeverity, from: Long? = null, to: Long? = null): List<LogEntity>

    /**
     * Gives the key to every line that has none.
     */
    fun updateKey(keyName: String, keyValue: String)

    fun markSent(ids: List<String>)

    object Helper {

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun queryFiltered(
            dao: LogQueryDao,
            severities: List<LogSeverity>?,
            facilities: List<String>?,
            from: Long?,
            to: Long?,
            limit: Int?,
            sortOrder: SortOrder
        ): List<LogEntity> {
            // Conditions and args are appended in the same order, so each placeholder meets its
            // own value.
            val conditions = mutableListOf<String>()
            val args = mutableListOf<Any>()
            if (!severities.isNullOrEmpty()) {
                // One placeholder per item, so two severities give "severity IN (?,?)".
                conditions += "severity IN (${severities.joinToString(",") { "?" }})"
                // Severities are bound as the converter's Int, matching how the column is stored.
                args.addAll(severities.map { SeverityConverter().toInt(it) })
            }
            if (!facilities.isNullOrEmpty()) {
                conditions += "facility IN (${facilities.joinToString(",") { "?" }})"
                args.addAll(facilities)
            }
            from?.let { conditions += "timestamp >= ?"; args += it }
            to?.let { conditions += "timestamp < ?"; args += it }
            // For example, [ERROR] with from 100 and limit 10 gives "SELECT * FROM logs WHERE
            // severity IN (?) AND timestamp >= ? ORDER BY timestamp ASC LIMIT ?" with args [1,
            // 100, 10].
            val sql = StringBuilder("SELECT * FROM logs")
            if (conditions.isNotEmpty()) sql.append(" WHERE ").append(conditions.joinToString(" AND "))
            // Rows with equal timestamps come back in no defined order.
            sql.append(if (sortOrder == SortOrder.ASCENDING) " ORDER BY timestamp ASC" else " ORDER BY timestamp DESC")
            // LIMIT comes after ORDER BY and is also bound last, keeping the args in placeholder
            // order.
            limit?.let { sql.append(" LIMIT ?"); args += it }
            return dao.query(SimpleSQLiteQuery(sql.toString(), args.toTypedArray())) as List<LogEntity>
        }
    }
}
