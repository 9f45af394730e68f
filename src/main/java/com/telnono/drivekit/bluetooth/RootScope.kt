@file:JvmName("RootScopeKt")

package com.telnono.drivekit.bluetooth

import org.koin.core.component.KoinComponent
import org.koin.core.scope.Scope

/**
 * Always resolves against the Koin root scope from the component's Koin instance, never a
 * narrower scope.
 */
fun KoinComponent.rootScope(): Scope = getKoin().scopeRegistry.rootScope

val KoinComponent.rootScope: Scope
	get() = rootScope()

@JvmName("rootScopeOf")
fun rootScope(koinComponent: KoinComponent): Scope = koinComponent.rootScope()
