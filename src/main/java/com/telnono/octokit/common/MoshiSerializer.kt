package com.telnono.octokit.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * addLast keeps Moshi's built-in adapters ahead of the reflective Kotlin factory; built once, on
 * first use.
 */
private val moshi: Moshi by lazy { Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build() }

/**
 * JSON through the adapter that [adapterProvider] picks from a Moshi that knows Kotlin classes.
 */
class MoshiSerializer<T>(private val adapterProvider: (Moshi) -> JsonAdapter<T>) : Serializer<T> {

    /**
     * Built on first use, so a failing provider throws at the first serialize or deserialize.
     */
    private val adapter: JsonAdapter<T> by lazy { adapterProvider(moshi) }

    override fun serialize(value: T): String = adapter.toJson(value)

    override fun deserialize(string: String): T? = adapter.fromJson(string)
}
