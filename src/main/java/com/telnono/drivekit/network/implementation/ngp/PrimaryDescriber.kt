/*
 * Renders a DeviceEntity's id and primary flag as one dash-prefixed line of text, using a single
 * shared object.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.storage.entities.DeviceEntity

private object PrimaryDescriber : (DeviceEntity) -> CharSequence
{
    override operator fun invoke(it: DeviceEntity): CharSequence = " - id=${it.id} -> primary=${it.primary})"

}
