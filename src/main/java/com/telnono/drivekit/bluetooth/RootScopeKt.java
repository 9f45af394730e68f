package com.telnono.drivekit.bluetooth;

import org.koin.core.component.KoinComponent;
import org.koin.core.scope.Scope;

public final class RootScopeKt {
	/**
	 * Always resolves against the Koin root scope from the component's Koin instance, never a
	 * narrower scope.
	 */
	public static final Scope rootScope(KoinComponent koinComponent) {
	   return koinComponent.getKoin().getScopeRegistry().getRootScope();
	}
}
