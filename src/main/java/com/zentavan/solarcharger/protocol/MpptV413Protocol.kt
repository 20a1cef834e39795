/*
 * Parses and builds frames for the charger's V4.13 protocol. parse checks header, length, CR LF
 * footer and CRC in that order and throws IllegalArgumentException at the first failure. It then
 * dispatches on the command byte to a report, an acknowledgement or Unknown. buildSet encodes a
 * one-byte setting write in the same frame layout.
 */
package com.zentavan.solarcharger.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

object MpptV413Protocol {
    const val REPORT_COMMAND: Int = 0x00
    const val ACK_COMMAND: Int = 0x81
    const val REPORT_PAYLOAD_LENGTH: Int = 22
    /**
     * A 22-byte payload plus 8 bytes of header, command, length, CRC and CR LF.
     */
    const val REPORT_FRAME_LENGTH: Int = 30

    fun parse(frame: ByteArray): MpptFrame {
        require(frame.size >= 8) { "Frame is too short" }
        require(frame[0] == 0xAA.toByte() && frame[1] == 0x55.toByte()) { "Invalid header" }

        val payloadLength = frame[3].toInt() and 0xFF
        // Example: a length byte of 22 requires exactly 30 bytes.
        require(frame.size == payloadLength + 8) { "Invalid frame length" }
        require(frame[frame.lastIndex - 1] == 0x0D.toByte() && frame.last() == 0x0A.toByte()) {
            "Invalid footer"
        }

        val crcIndex = payloadLength + 4
        val expectedCrc =
            (frame[crcIndex].toInt() and 0xFF) or
                ((frame[crcIndex + 1].toInt() and 0xFF) shl 8)
        // Covers command, length and payload; the stored CRC is read low byte first.
        val actualCrc = Crc16Modbus.calculate(frame, offset = 2, length = payloadLength + 2)
        require(expectedCrc == actualCrc) { "CRC mismatch" }

        val commandId = frame[2].toInt() and 0xFF
        val payloadOffset = 4
        val payload = frame.copyOfRange(payloadOffset, payloadOffset + payloadLength)

        return when (commandId) {
            REPORT_COMMAND -> parseReport(payload)
            ACK_COMMAND -> {
                // The two payload bytes are the acknowledged command ID and its value, not the
                // frame's own 0x81 command.
                require(payload.size == 2) { "ACK payload must be 2 bytes" }
                MpptFrame.Ack(
                    commandId = payload[0].toInt() and 0xFF,
                    value = payload[1].toInt() and 0xFF
                )
            }
            else -> MpptFrame.Unknown(commandId = commandId, payload = payload)
        }
    }

    private fun parseReport(payload: ByteArray): MpptFrame.Report {
        require(payload.size == REPORT_PAYLOAD_LENGTH) {
            "V4.13 REPORT_DATA payload must be 22 bytes"
        }

        // 16-bit fields are big-endian, unlike the little-endian CRC; 4 shorts, 4 bytes and 5
        // shorts total the 22 bytes.
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)

        val inputVoltage = buffer.short.toInt() and 0xFFFF
        val inputCurrent = buffer.short.toInt() and 0xFFFF
        val outputVoltage = buffer.short.toInt() and 0xFFFF
        val outputCurrent = buffer.short.toInt() and 0xFFFF
        val batteryType = buffer.get().toInt() and 0xFF
        val temperature = buffer.get().toInt() and 0xFF
        val maxCurrent = buffer.get().toInt() and 0xFF
        val maxVoltage = buffer.get().toInt() and 0xFF
        val cumulativeEnergy = buffer.short.toInt() and 0xFFFF
        // Signed, unlike the other 16-bit fields.
        val settingVoltage = buffer.short.toInt()
        val batteryCapacity = buffer.short.toInt() and 0xFFFF
        val chargeTime = buffer.short.toInt() and 0xFFFF
        val maxEnergyPerSunPct = buffer.short.toInt() and 0xFFFF

        // Raw electrical values are hundredths: an input voltage of 1850 becomes 18.5 V.
        // Temperature passes through as an unsigned whole byte.
        return MpptFrame.Report(
            // The report carries no cell counts, firmware, protection bits or 24-hour figure:
            // those stay neutral here. The remaining fields have no Telemetry property.
            telemetry = Telemetry(
                pvVoltageV = inputVoltage * 0.01,
                pvCurrentA = inputCurrent * 0.01,
                batteryVoltageV = outputVoltage * 0.01,
                batteryCurrentA = outputCurrent * 0.01,
                batteryType = BatteryType.from(batteryType),
                lfpCells = 0,
                liCells = 0,
                gelCells = 0,
                cumulativeEnergyKwh = cumulativeEnergy * 0.01,
                pcbTemperatureC = temperature,
                firmwareVersionRaw = 0,
                protectionBits = 0,
                energy24hKwh = 0.0
            )
        )
    }

    /**
     * Example: commandId 2, value 50 gives AA 55 02 01 32, then CRC low and high bytes, then 0D
     * 0A. That is a nine-byte frame with length byte 1, the layout parse accepts, and the CRC
     * covers the three bytes after the header.
     */
    fun buildSet(commandId: Int, value: Int): ByteArray {
        require(commandId in 0x01..0x05) { "Unsupported SET command" }
        require(value in 0..255) { "SET value must fit one byte" }

        val payload = byteArrayOf(commandId.toByte(), 0x01, value.toByte())
        val crc = Crc16Modbus.calculate(payload)
        return byteArrayOf(
            0xAA.toByte(),
            0x55.toByte()
        ) + payload + byteArrayOf(
            (crc and 0xFF).toByte(),
            ((crc ushr 8) and 0xFF).toByte(),
            0x0D,
            0x0A
        )
    }
}
