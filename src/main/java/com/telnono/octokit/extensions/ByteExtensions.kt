package com.telnono.octokit.extensions

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.reflect.KClass

/** Lower-case hex, two digits per byte. */
fun ByteArray.toHexString(): String = joinToString("") { String.format("%02x", it) }

/**
 * Same bits in one byte: 255u becomes the byte -1.
 */
fun UByte.toByteArray(): ByteArray = byteArrayOf(toByte())

/** Little-endian, 2 bytes. */
fun UShort.toByteArray(): ByteArray = littleEndian(Short.SIZE_BYTES).putShort(toShort()).array()

/** Little-endian, 4 bytes. */
fun UInt.toByteArray(): ByteArray = littleEndian(Int.SIZE_BYTES).putInt(toInt()).array()

/**
 * Little-endian: the UShort 0x1234 gives bytes 0x34, 0x12.
 */
private fun littleEndian(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

/**
 * Reads a [type] from the start of this array, little-endian: UByte, UShort, UInt and Short take 1,
 * 2, 4 and 2 bytes; String takes all bytes as UTF-8, without trailing NULs and blanks.
 *
 * @throws IllegalArgumentException when the array is too short or the type is not supported
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> ByteArray.toType(type: KClass<T>): T {
    val value: Any = when (type) {
        // Numbers read from index 0; bytes past the type's size are ignored.
        UByte::class -> read(UByte.SIZE_BYTES).get().toUByte()
        UShort::class -> read(UShort.SIZE_BYTES).short.toUShort()
        UInt::class -> read(UInt.SIZE_BYTES).int.toUInt()
        Short::class -> read(Short.SIZE_BYTES).short
        // String skips the size check and decodes every byte; trailing NULs and blanks go, leading
        // ones stay.
        String::class -> String(this, Charsets.UTF_8).trimEnd { it == '\u0000' || it.isWhitespace() }
        else -> throw IllegalArgumentException("Cannot read a ${type.simpleName} from bytes")
    }
    return value as T
}

inline fun <reified T : Any> ByteArray.toType(): T = toType(T::class)

private fun ByteArray.read(size: Int): ByteBuffer {
    // Longer arrays pass: 0x01, 0x00, 0xFF read as UShort gives 1.
    require(this.size >= size) { "$size bytes needed, got ${this.size}" }
    return ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
}
