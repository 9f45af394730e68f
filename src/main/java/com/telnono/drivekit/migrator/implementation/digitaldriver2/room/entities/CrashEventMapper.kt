/*
 * Converts a migrated crash row into the storage CrashEntity. The Base64 buffer is decoded and
 * grouped with windows(14). Only rows that give exactly 601 groups and have type "CRASH" or
 * "MINI_CRASH" are converted; any other row yields null.
 */
package com.telnono.drivekit.migrator.implementation.digitaldriver2.room.entities

import android.util.Base64
import com.telnono.drivekit.bluetooth.connection.tag.BeaconIdCodec
import com.telnono.drivekit.storage.entities.CrashEntity
import com.telnono.drivekit.storage.entities.CrashEntityType
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.octokit.extensions.windows

internal fun CrashEventEntity.toStorageEntity(): CrashEntity? {
    val data = Base64.decode(buffer, Base64.NO_WRAP)

    val dataWindowed = data.toList().windows(14)

    return if (dataWindowed.size == 601) {
        val type = when (type) {
            "CRASH" -> CrashEntityType.NORMAL
            "MINI_CRASH" -> CrashEntityType.MINI
            else -> return null
        }
        // Only the first 600 of the 601 groups are flattened into the stored buffer, so the last
        // group is dropped. The timestamp goes from seconds to milliseconds.
        CrashEntity(
            entityId = null,
            deviceId = BeaconIdCodec.encode(major.toInt(), minor.toInt()),
            tripId = null,
            type = type,
            buffer = dataWindowed.slice(0 until 600).flatten().toByteArray(),
            timestamp = timestampSeconds * 1000L,
            state = EntityState.UNSENT
        )
    } else {
        null
    }
}
