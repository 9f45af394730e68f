package com.telnono.drivekit.migrator.model

/**
 * The previous SDK whose data is migrated, if any.
 */
enum class MigrationType {
    /**
     * Constant names are the JSON form, and MigrationTypeAdapter matches them exactly.
     */
    NONE,
    DIGITAL_DRIVER_2
}
