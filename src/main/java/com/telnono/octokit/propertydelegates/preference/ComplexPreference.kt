package com.telnono.octokit.propertydelegates.preference

import android.content.SharedPreferences
import android.util.Log
import com.telnono.octokit.common.Serializer
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value stored under [key] as the text of [serializer]; [defaultValue] while none is stored or
 * when the stored text can't be read. The preferences are only resolved on first access.
 */
class ComplexPreference<T>(
    private val preferences: Lazy<SharedPreferences>,
    private val key: String,
    private val defaultValue: T,
    private val persistenceStrategy: PersistenceStrategy = PersistenceStrategy.DEFERRED,
    private val serializer: Serializer<T>,
) : ReadWriteProperty<Any?, T> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // When nothing is stored, the default is returned without calling the serializer.
        val text = preferences.value.getString(key, null) ?: return defaultValue
        return try {
            // A null from the serializer also yields the default.
            serializer.deserialize(text) ?: defaultValue
        } catch (t: Throwable) {
            // Unreadable text is only logged. It stays stored until the next write replaces it.
            Log.w("octokit", "Stored value of '$key' can't be read", t)
            defaultValue
        }
    }

    /**
     * The preferences are resolved here as well. When the write reaches disk depends on
     * persistenceStrategy.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
        persistenceStrategy.save(preferences.value.edit().putString(key, serializer.serialize(value)))
}
