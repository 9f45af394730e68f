/*
 * Turns one event buffer record from the memory service into a DetectedEvent. decode reads a
 * one-byte type code, then five two-byte fields and a four-byte timestamp at fixed offsets. It
 * routes heading and speed into the two acceleration samples on an axis chosen by type, and logs
 * the record as Base64 before returning it. Records with an unknown type code produce null.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import android.util.Base64
import com.telnono.drivekit.bluetooth.GattManager
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions.MemoryService
import com.telnono.drivekit.bluetooth.interactor.ValueInteractor
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping
import java.util.concurrent.TimeUnit
import kotlin.UByte
import kotlin.UInt
import kotlin.UShort
import kotlin.collections.copyOfRange

/**
 * Decodes the events read from the event buffer characteristic of the B810 memory service.
 */
class EventBufferInteractor(bleProcessor: GattManager) : ValueInteractor<DetectedEvent?> {

    override val characteristic = BleGattEntity(
        "B810.MemoryService.Characteristic.EventBufferDataITA",
        MemoryService.Characteristic.EventBufferDataITA().uuid
    )
    override val service = BleGattEntity("B810.MemoryService", MemoryService.uuid)

    override val processor: GattManager by WeakReferenceDelegateUnwrapping(bleProcessor)

    /**
     * A recognised record needs at least 15 bytes. Unrecognised codes return before any later
     * offset is read, so a short record of that kind returns null instead of throwing.
     */
    override fun decode(data: ByteArray): DetectedEvent? {
        // The first byte holds the event type code; unknown codes yield no event.
        val type = when (data.copyOfRange(0, 1).toType(UByte::class)) {
            0x00u.toUByte() -> EventType.PARK
            0x01u.toUByte() -> EventType.DRIVE
            0x02u.toUByte() -> EventType.BRAKING
            0x03u.toUByte() -> EventType.ACCELERATION
            // Codes 0x04 and 0x05 both become cornering, so the two can't be told apart once
            // decoded.
            0x04u.toUByte(), 0x05u.toUByte() -> EventType.CORNERING
            else -> null
        } ?: return null
        // The whole payload, type byte included, is encoded only for the log line below.
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
        val positionLatitude = data.copyOfRange(1, 3).toType(UShort::class)
        val positionLongitude = data.copyOfRange(3, 5).toType(UShort::class)
        val positionAltitude = data.copyOfRange(5, 7).toType(UShort::class)
        val heading = data.copyOfRange(7, 9).toType(UShort::class)
        val speed = data.copyOfRange(9, 11).toType(UShort::class)
        // Four bytes at offsets 11 to 14; the value is later treated as seconds.
        val timestamp = data.copyOfRange(11, 15).toType(UInt::class)
        // Cornering events put their values on the second axis of each sample, all other events on the first.
        val (firstSample, secondSample) = if (type == EventType.CORNERING) {
            // UShort.toInt is already within 0..65535, so the mask leaves it unchanged; a heading
            // of 300u becomes 300.0.
            AccelerationSample(0.0, (heading.toInt() and 0xFFFF).toDouble(), 0.0) to
                    AccelerationSample(0.0, (speed.toInt() and 0xFFFF).toDouble(), 0.0)
        } else {
            AccelerationSample((heading.toInt() and 0xFFFF).toDouble(), 0.0, 0.0) to
                    AccelerationSample((speed.toInt() and 0xFFFF).toDouble(), 0.0, 0.0)
        }
        // Arguments are positional: altitude as a Long, then latitude and longitude as Doubles,
        // then the timestamp converted from seconds to milliseconds, so 1000u becomes 1000000.
        val sampleEvent = DetectedEvent(
            type,
            firstSample,
            secondSample,
            positionAltitude.toLong() and 0xFFFFL,
            (positionLatitude.toInt() and 0xFFFF).toDouble(),
            (positionLongitude.toInt() and 0xFFFF).toDouble(),
            TimeUnit.SECONDS.toMillis(timestamp.toLong() and 0xFFFFFFFF)
        )
        Log.d(
            "${sampleEvent.type}: $base64 at ${sampleEvent.timestamp.iso8601}",
            tag = LogTag.TAGEVENT
        )
        return sampleEvent
    }
}
