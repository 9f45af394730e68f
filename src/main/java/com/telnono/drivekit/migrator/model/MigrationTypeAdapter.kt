package com.telnono.drivekit.migrator.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Maps MigrationType to and from its exact constant name.
 */
internal object MigrationTypeAdapter {

    /**
     * An unknown or differently cased name makes first throw NoSuchElementException.
     */
    @FromJson
    fun fromJson(name: String): MigrationType =
            MigrationType.entries.first { it.name == name }

    @ToJson
    fun toJson(migrationType: MigrationType): String =
            migrationType.name
}
