/*
 * Adds an empty list or set for a key only when the key is missing, so existing values are kept,
 * and removes entries by key.
 */
package com.telnono.drivekit.extensions

internal fun <K, V> MutableMap<K, MutableList<V>>.ensureKey(key: K) {
    if (!containsKey(key)) {
        put(key, mutableListOf())
    }
}

internal fun <K, V> HashMap<K, List<V>>.removeListEntry(key: K) {
    remove(key)
}

internal fun <K, V> MutableMap<K, MutableSet<V>>.ensureSetEntry(key: K) {
    if (!containsKey(key)) {
        put(key, mutableSetOf())
    }
}

internal fun <K, V> MutableMap<K, V>.removeEntry(key: K) {
    remove(key)
}
