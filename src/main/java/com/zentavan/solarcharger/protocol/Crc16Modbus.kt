/*
 * Computes the Modbus CRC-16 over data[offset until offset + length]. It starts at 0xFFFF and
 * shifts each byte in bit by bit, XORing 0xA001 on a set low bit; zero length returns 0xFFFF.
 */
package com.zentavan.solarcharger.protocol

object Crc16Modbus {
    fun calculate(data: ByteArray, offset: Int = 0, length: Int = data.size): Int {
        var crc = 0xFFFF

        for (index in offset until offset + length) {
            crc = crc xor (data[index].toInt() and 0xFF)
            repeat(8) {
                val shouldXor = (crc and 0x0001) != 0
                crc = crc ushr 1
                if (shouldXor) {
                    crc = crc xor 0xA001
                }
            }
        }

        return crc and 0xFFFF
    }
}
