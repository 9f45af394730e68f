/*
 * Koin definition that ignores its scope and parameters and returns a new MultiDriverManagerImpl
 * exposed as MultiDriverManager; registered as scoped, each DriveKit scope holds one.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.implementation.MultiDriverManagerImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MultiDriverFactory : (Scope, ParametersHolder) -> MultiDriverManager {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): MultiDriverManager {
        return MultiDriverManagerImpl()
    }
}
