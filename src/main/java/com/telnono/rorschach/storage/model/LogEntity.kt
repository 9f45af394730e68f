package com.telnono.rorschach.storage.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One log line in the `logs` table. keyName and keyValue name the installation the line belongs
 * to; a line is sent only once it has them.
 */
@Entity(tableName = "logs")
data class LogEntity(
    @PrimaryKey val id: String,
    val timestamp: Long,
    val severity: LogSeverity,
    val facility: String,
    val shortMessage: String,
    val fullMessage: String?,
    val filename: String,
    val line: Int,
    val funcname: String,
    val sessionId: String,
    val keyName: String?,
    val keyValue: String?,
    val sent: Boolean
)
