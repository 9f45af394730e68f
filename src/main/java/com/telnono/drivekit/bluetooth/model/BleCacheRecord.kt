/*
 * Holds cached bytes and an insertion time, which defaults to now() when the record is built.
 */
package com.telnono.drivekit.bluetooth.model

import com.telnono.octokit.common.now
import java.util.Arrays

data class BleCacheRecord(
    val data: ByteArray,
    val insertedOn: Long = now()
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleCacheRecord

        if (!Arrays.equals(data, other.data)) return false
        return insertedOn == other.insertedOn
    }

    override fun hashCode(): Int {
        // Hashes the same content and time that equals compares, so equal records share a hash.
        return 31 * Arrays.hashCode(data) + insertedOn.hashCode()
    }
}
