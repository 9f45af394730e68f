package com.telnono.octokit.propertydelegates

import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds [value] weakly; reads null once it has been collected.
 */
class WeakReferenceDelegate<T>(value: T) : ReadOnlyProperty<Any?, T?> {

    /**
     * Only the weak reference is kept, so this delegate never keeps the value alive.
     */
    private val reference = WeakReference(value)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()
}
