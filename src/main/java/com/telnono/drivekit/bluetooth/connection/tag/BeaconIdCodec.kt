package com.telnono.drivekit.bluetooth.connection.tag

/**
 * A tag's id from its beacon major and minor: "1", the major in three hex digits and the minor in
 * four, e.g. major 10 and minor 255 give "100A00FF".
 */
class BeaconIdCodec {
    companion object {
        /**
         * Majors above 0xFFF or minors above 0xFFFF give more digits, so getMajor and getMinor no
         * longer find them at their fixed offsets.
         */
        fun encode(major: Int, minor: Int): String = "1%03X%04X".format(major, minor)

        /**
         * Character 0 is the "1" prefix and is skipped; an id shorter than 8 characters throws.
         */
        fun getMajor(id: String): Int = id.substring(1, 4).toInt(16)

        fun getMinor(id: String): Int = id.substring(4, 8).toInt(16)
    }
}
