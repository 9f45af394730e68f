package com.telnono.octokit.propertydelegates

import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds [value] weakly; reading it after it has been collected throws IllegalStateException.
 */
class WeakReferenceDelegateUnwrapping<T : Any>(value: T) : ReadOnlyProperty<Any?, T> {

    private val reference = WeakReference(value)

    /**
     * After collection the read fails with the property's name in the message instead of returning
     * null.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        checkNotNull(reference.get()) { "${property.name} has been garbage collected" }
}
