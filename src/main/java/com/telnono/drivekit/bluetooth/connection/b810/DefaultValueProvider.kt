/*
 * Supplies the constant 2 each time it is invoked.
 */
package com.telnono.drivekit.bluetooth.connection.b810

object DefaultValueProvider : () -> Int {
    override fun invoke(): Int {
        return 2
    }
}
