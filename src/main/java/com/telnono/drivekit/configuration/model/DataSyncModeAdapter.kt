/*
 * Maps DataSyncMode to its constant name and back for Moshi; reading throws NoSuchElementException
 * when no constant matches exactly.
 */
package com.telnono.drivekit.configuration.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal object DataSyncModeAdapter {

    @FromJson
    fun fromJson(name: String): DataSyncMode =
            DataSyncMode.entries.first { it.name == name }

    @ToJson
    fun toJson(dataSyncMode: DataSyncMode): String =
            dataSyncMode.name
}
