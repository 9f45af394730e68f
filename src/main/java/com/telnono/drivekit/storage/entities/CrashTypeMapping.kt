/*
 * Converts crash types to and from their stored form, NORMAL to NORMAL and MINI to MINI, so saving
 * and reloading keeps a crash type unchanged.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.eventdetector.model.CrashType

internal fun CrashType.toEntity(): CrashEntityType =
    when (this) {
        CrashType.NORMAL -> CrashEntityType.NORMAL
        CrashType.MINI -> CrashEntityType.MINI
    }

internal fun CrashEntityType.toCrashType(): CrashType =
    when (this) {
        CrashEntityType.NORMAL -> CrashType.NORMAL
        CrashEntityType.MINI -> CrashType.MINI
    }
