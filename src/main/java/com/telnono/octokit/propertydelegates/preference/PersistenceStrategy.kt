package com.telnono.octokit.propertydelegates.preference

import android.content.SharedPreferences

/**
 * How a preference write reaches the disk.
 */
enum class PersistenceStrategy {
    /** Written before the setter returns (commit). */
    IMMEDIATELY,

    /** Written in the background (apply). */
    DEFERRED;

    /**
     * commit writes on the calling thread before returning. apply updates memory now and writes to
     * disk later.
     */
    internal fun save(editor: SharedPreferences.Editor) {
        when (this) {
            IMMEDIATELY -> editor.commit()
            DEFERRED -> editor.apply()
        }
    }
}
