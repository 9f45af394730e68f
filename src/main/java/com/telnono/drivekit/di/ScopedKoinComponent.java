/*
 * Lets Koin components resolve from the single DriveKit scope. The default getScope ignores the
 * component and returns the scope held by DriveKitDependencies, so every implementer shares that
 * one scope.
 */
package com.telnono.drivekit.di;

import org.koin.core.Koin;
import org.koin.core.component.KoinScopeComponent;
import org.koin.core.scope.Scope;

public interface ScopedKoinComponent extends KoinScopeComponent {
    @Override
    default Scope getScope() {
        return ScopeComponentDefaults.getDefaultScope(this);
    }

    final class ScopeComponentDefaults {
        @kotlin.Deprecated(message = "not used internaly anymore")
        public static void closeScope(ScopedKoinComponent component) {
            KoinScopeComponent.DefaultImpls.closeScope(component);
        }

        /**
         * Delegates to the Koin interface's default getKoin implementation.
         */
        public static Koin getKoin(ScopedKoinComponent component) {
            return KoinScopeComponent.DefaultImpls.getKoin(component);
        }

        public static Scope getDefaultScope(ScopedKoinComponent component) {
            return DriveKitDependencies.INSTANCE.getDriveKitScope();
        }
    }
}
