package com.telnono.drivekit.eventdetector.model

/**
 * An event that carries the raw crash buffer downloaded from a tag.
 */
interface BufferedEvent {
    /**
     * Read by CrashSampleExtractor as 14-byte chunks; its layout applies here.
     */
    val buffer: ByteArray
}
