package com.telnono.rorschach.storage.model

/**
 * Severity of a stored log line; a smaller value is more severe.
 */
enum class LogSeverity(val value: Int) {
    /**
     * These values are what the table stores. Renumbering them changes the meaning of existing
     * rows and of severity filters.
     */
    FATAL(0),
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5)
}
