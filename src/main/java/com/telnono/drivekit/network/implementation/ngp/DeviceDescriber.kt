/*
 * Renders a DeviceInfo's type and id as parenthesized text; as an object, one stateless instance
 * serves every call.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.bluetooth.model.DeviceInfo

private object DeviceDescriber : (DeviceInfo) -> CharSequence
{
    override operator fun invoke(it: DeviceInfo): CharSequence = "(type=${it.type}, id=${it.id})"

}
