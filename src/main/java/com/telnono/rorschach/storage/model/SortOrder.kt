package com.telnono.rorschach.storage.model

/**
 * Order of log lines by timestamp.
 */
enum class SortOrder {
    /**
     * Any value other than ASCENDING sorts newest first.
     */
    ASCENDING,
    DESCENDING
}
