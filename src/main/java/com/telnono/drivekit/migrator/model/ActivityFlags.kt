/*
 * Mutable bit set of activity flags held in an Int and exposed as its raw value. The companion
 * holds shared instances for the single bits 1 through 128. addFlags ORs bits into the receiver,
 * hasFlags tests whether any bits overlap, and equality compares only the Int.
 */
package com.telnono.drivekit.migrator.model

import com.telnono.octokit.common.RawRepresentable

class ActivityFlags(
    var value: Int,
) : RawRepresentable<Int> {

    companion object {

        val flag1: ActivityFlags
            get() = FLAG_1

        val flag2: ActivityFlags
            get() = FLAG_2

        val flag4: ActivityFlags
            get() = FLAG_4

        val flag8: ActivityFlags
            get() = FLAG_8

        val flag16: ActivityFlags
            get() = FLAG_16

        val flag32: ActivityFlags
            get() = FLAG_32

        val flag64: ActivityFlags
            get() = FLAG_64

        val flag128: ActivityFlags
            get() = FLAG_128

        private val FLAG_1 = ActivityFlags(1 shl 0)
        private val FLAG_2 = ActivityFlags(1 shl 1)
        private val FLAG_4 = ActivityFlags(1 shl 2)
        private val FLAG_8 = ActivityFlags(1 shl 3)
        private val FLAG_16 = ActivityFlags(1 shl 4)
        private val FLAG_32 = ActivityFlags(1 shl 5)
        private val FLAG_64 = ActivityFlags(1 shl 6)
        private val FLAG_128 = ActivityFlags(1 shl 7)
    }

    override val rawValue: Int
        get() = value

    override fun equals(other: Any?): Boolean =
        if (this === other) {
            true
        } else if (other !is ActivityFlags) {
            false
        } else {
            value == other.value
        }

    fun addFlags(activityFlags: ActivityFlags): ActivityFlags {
        // Changes this instance in place and returns it, so calls can be chained; the argument is
        // left unchanged.
        value = activityFlags.value.or(value)
        return this
    }

    fun hasFlags(activityFlags: ActivityFlags): Boolean {
        // True when any bit is shared, not only when all are: with value 5, a mask of 4 gives
        // true, while value 1 with a mask of 6 gives 0 and so false.
        return activityFlags.value.and(value) != 0
    }
}
