/*
 * Chooses a geofencing implementation from the device's capabilities when Koin invokes this
 * definition. The result is returned as GeofencingManagerBase, so callers do not learn which
 * backend was picked.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.geofencing.common.GeofencingManagerBase
import com.telnono.drivekit.geofencing.implementation.DefaultGeofencing
import com.telnono.drivekit.geofencing.implementation.LegacyGeofencing
import com.telnono.drivekit.geofencing.implementation.PlayServicesGeofencing
import com.telnono.drivekit.utils.DeviceCapabilities
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GeofencingDefinition : (Scope, ParametersHolder) -> GeofencingManagerBase {
    /**
     * Provide [GeofencingManagerBase].
     *
     * The provided geofencing depends on Device Capabilities [DeviceCapabilities.hasPlayServices] and [DeviceCapabilities.hasHms].
     *
     * @see [PlayServicesGeofencing]
     * @see [LegacyGeofencing]
     * @see [DefaultGeofencing]
     */
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): GeofencingManagerBase = when {
        // Order matters: Play Services is checked first, so a device reporting both Play Services
        // and HMS gets PlayServicesGeofencing. LegacyGeofencing is used only when HMS alone is
        // present, and DefaultGeofencing when neither is.
        DeviceCapabilities.hasPlayServices() -> PlayServicesGeofencing()
        DeviceCapabilities.hasHms() -> LegacyGeofencing()
        else -> DefaultGeofencing()
    }
}
