/*
 * Reassembles frames from BLE chunks that may split or merge them. append adds bytes to a buffer
 * kept across calls. It then loops: find the 0xAA 0x55 header, wait for the full length, check the
 * CR LF footer and CRC, and return each good frame whole. clear drops any partial data.
 */
package com.zentavan.solarcharger.protocol

/**
 * maxPayloadLength caps the length byte, so a false header cannot stall decoding while waiting for
 * up to 263 bytes.
 */
class BleFrameDecoder(
    private val maxPayloadLength: Int = 64
) {
    private val buffer = mutableListOf<Byte>()

    fun append(chunk: ByteArray): List<ByteArray> {
        chunk.forEach(buffer::add)
        val frames = mutableListOf<ByteArray>()

        while (true) {
            val headerIndex = findHeader()
            if (headerIndex < 0) {
                // A trailing 0xAA may be the first half of a header split across chunks.
                val lastByte = buffer.lastOrNull()
                buffer.clear()
                if (lastByte == 0xAA.toByte()) {
                    buffer.add(lastByte)
                }
                break
            }

            repeat(headerIndex) {
                buffer.removeAt(0)
            }

            if (buffer.size < 4) {
                break
            }

            val payloadLength = buffer[3].toInt() and 0xFF
            if (payloadLength > maxPayloadLength) {
                // Dropping the 0xAA makes the next search move past this false header.
                buffer.removeAt(0)
                continue
            }

            // Header (2) + command (1) + length (1) + payload + CRC (2) + CR LF (2).
            val frameLength = payloadLength + 8
            if (buffer.size < frameLength) {
                break
            }

            val frame = ByteArray(frameLength) { index -> buffer[index] }
            val hasValidFooter =
                frame[frameLength - 2] == 0x0D.toByte() &&
                    frame[frameLength - 1] == 0x0A.toByte()

            // Example: length 22 gives a 30-byte frame whose CRC sits low byte first at indexes
            // 26–27, computed over indexes 2–25.
            val expectedCrc16 =
                (frame[payloadLength + 4].toInt() and 0xFF) or
                    ((frame[payloadLength + 5].toInt() and 0xFF) shl 8)
            val actualCrc16 = Crc16Modbus.calculate(frame, offset = 2, length = payloadLength + 2)

            if (hasValidFooter && expectedCrc16 == actualCrc16) {
                frames += frame
                repeat(frameLength) {
                    buffer.removeAt(0)
                }
            } else {
                // Only one byte is dropped, so a real header inside a rejected frame is still
                // found.
                buffer.removeAt(0)
            }
        }

        return frames
    }

    fun clear() {
        buffer.clear()
    }

    private fun findHeader(): Int {
        for (index in 0 until (buffer.size - 1)) {
            if (buffer[index] == 0xAA.toByte() && buffer[index + 1] == 0x55.toByte()) {
                return index
            }
        }
        return -1
    }
}
