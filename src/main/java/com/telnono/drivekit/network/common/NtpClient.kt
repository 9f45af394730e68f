/*
 * Asks an NTP server for the current time with one UDP request and answer, and corrects the local
 * clock reading by half the measured round trip. requestTime fills one 48-byte buffer with the
 * client header and the local send time, sends it, and receives the answer into the same buffer,
 * so the request's transmit time comes back as the originate time. The private helpers convert
 * between epoch milliseconds and the 64-bit NTP format of seconds since 1900 plus a 32-bit binary
 * fraction.
 */
package com.telnono.drivekit.network.common

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Reads the time of an NTP server (SNTP, RFC 4330).
 */
open class NtpClient(
    private val port: Int = NTP_PORT,
    private val timeoutMillis: Int = 10_000
) {

    /**
     * The server's time in epoch milliseconds, corrected by half the round trip.
     *
     * @throws IOException when the server doesn't answer in time or answers with an unusable packet
     */
    @Throws(IOException::class)
    open fun requestTime(host: String): Long {
        // Name resolution happens before the socket opens, and its failure also surfaces as an
        // IOException.
        val address = InetAddress.getByName(host)
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMillis
            val buffer = ByteArray(PACKET_SIZE)
            // LI = 0, version 3, mode 3 (client)
            buffer[0] = (3 shl 3 or 3).toByte()
            val requestTime = System.currentTimeMillis()
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTime)
            socket.send(DatagramPacket(buffer, buffer.size, address, port))

            val response = DatagramPacket(buffer, buffer.size)
            // Blocks for at most timeoutMillis, then fails with SocketTimeoutException, which is
            // an IOException.
            socket.receive(response)
            val responseTime = System.currentTimeMillis()

            val mode = buffer[0].toInt() and 0x7
            val stratum = buffer[1].toInt() and 0xff
            // Rejects short packets, answers not in server mode 4, and strata outside 1..15;
            // stratum 0 is a kiss-o'-death reply and carries no usable time.
            if (response.length < PACKET_SIZE || mode != 4 || stratum == 0 || stratum > 15) {
                throw IOException("Unusable NTP answer from $host (mode=$mode, stratum=$stratum)")
            }
            val originateTime = readTimestamp(buffer, ORIGINATE_TIME_OFFSET)
            val receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET)
            val transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET)
            // Example: sent at 1000, server received at 1600 and answered at 1610, reply seen at
            // 1210 gives offset (600 + 400) / 2 = 500 and a result of 1710.
            val offset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2
            return responseTime + offset
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = readUnsigned32(buffer, offset)
        val fraction = readUnsigned32(buffer, offset + 4)
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
    }

    private fun writeTimestamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000 + OFFSET_1900_TO_1970
        // The inverse of readTimestamp: 500 ms becomes 500 * 2^32 / 1000 = 0x80000000.
        val fraction = (time % 1000) * 0x100000000L / 1000
        for (i in 0..3) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    /**
     * Masking each byte with 0xff stops negative bytes from sign-extending; bytes 80 00 00 01 read
     * as 2147483649.
     */
    private fun readUnsigned32(buffer: ByteArray, offset: Int): Long =
        (0..3).fold(0L) { value, i -> (value shl 8) or (buffer[offset + i].toLong() and 0xff) }

    companion object {
        const val NTP_PORT = 123
        private const val PACKET_SIZE = 48
        private const val ORIGINATE_TIME_OFFSET = 24
        private const val RECEIVE_TIME_OFFSET = 32
        private const val TRANSMIT_TIME_OFFSET = 40
        // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01
        private const val OFFSET_1900_TO_1970 = 2_208_988_800L
    }
}
