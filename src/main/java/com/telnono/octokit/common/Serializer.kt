package com.telnono.octokit.common

/**
 * Turns a value into text and back.
 */
interface Serializer<T> {
    fun serialize(value: T): String
    /**
     * MoshiSerializer returns null for the JSON text null.
     */
    fun deserialize(string: String): T?
}
