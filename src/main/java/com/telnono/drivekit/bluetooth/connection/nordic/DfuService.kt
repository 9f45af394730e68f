/*
 * Runs the Nordic DFU service as a Koin component tied to the DriveKit scope, so it can get the
 * shared BluetoothConnectionManager. The manager is looked up lazily on first access, from the
 * component's own scope if it has one and from the root scope otherwise. Library debug output is
 * off and no notification activity is given.
 */
package com.telnono.drivekit.bluetooth.connection.nordic

import android.app.Activity
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import no.nordicsemi.android.dfu.DfuBaseService
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.scope.Scope
import org.koin.mp.KoinPlatformTools

class DfuService : DfuBaseService(), ScopedKoinComponent {

	// Resolved from the component's own scope when it has one, otherwise from the root scope.
	val manager: BluetoothConnectionManager by lazy(KoinPlatformTools.defaultLazyMode()) {
		val component: KoinComponent = this
		// This check runs once, on first access to the manager. Later reads return the cached
		// instance.
		if (component is KoinScopeComponent) {
			component.scope.get<BluetoothConnectionManager>()
		} else {
			component.rootScope.get<BluetoothConnectionManager>()
		}
	}

	@Deprecated("not used internaly anymore")
	override fun closeScope() {
		super.closeScope()
	}

	override fun getKoin(): Koin {
		return super.getKoin()
	}

	override fun getNotificationTarget(): Class<out Activity>? {
		return null
	}

	/**
	 * Keeps the DFU library's debug mode off.
	 */
	override fun isDebug(): Boolean {
		return false
	}

	/**
	 * A getter with no backing field, so each read asks DriveKitDependencies for the scope again.
	 */
	override val scope: Scope
		get() = DriveKitDependencies.getDriveKitScope()
}
