package com.telnono.octokit.propertydelegates.preference

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Long stored under [key]; [defaultValue] until one is written. The preferences are only resolved
 * on first access.
 */
class LongPreference(
    private val preferences: Lazy<SharedPreferences>,
    private val key: String,
    private val defaultValue: Long,
    private val persistenceStrategy: PersistenceStrategy = PersistenceStrategy.DEFERRED,
) : ReadWriteProperty<Any?, Long> {

    /**
     * getLong throws ClassCastException when the key holds a value that is not a Long.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Long =
        preferences.value.getLong(key, defaultValue)

    /**
     * Even with DEFERRED, a read right after this returns the new value, because apply updates
     * memory at once.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) =
        persistenceStrategy.save(preferences.value.edit().putLong(key, value))
}
