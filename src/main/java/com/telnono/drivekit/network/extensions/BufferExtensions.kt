package com.telnono.drivekit.network.extensions

import okio.Buffer
import java.io.EOFException

/**
 * True when the first 16 code points of the buffer are text (no control characters other than
 * whitespace); the buffer itself is not consumed.
 */
internal fun Buffer.isPrintable(): Boolean {
    try {
        val prefix = Buffer()
        // At most 64 bytes are copied, enough for 16 code points of up to four bytes each.
        copyTo(prefix, 0, minOf(size, 64))
        for (i in 0 until 16) {
            // Shorter buffers, including empty ones, count as printable.
            if (prefix.exhausted()) break
            val codePoint = prefix.readUtf8CodePoint()
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
        }
        return true
    } catch (e: EOFException) {
        // Truncated UTF-8 sequence
        return false
    }
}
