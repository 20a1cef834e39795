/*
 * Unit tests of the V4.13 protocol layer that need no Android runtime. They cover the CRC, parsing
 * frames into reports, acks and unknown commands, building set frames, the streaming decoder that
 * rebuilds frames from BLE chunks, protection bits, battery type codes, derived telemetry and RSSI
 * labels. frame builds a valid frame, so a test can change one byte to reach a single rejection
 * path. The expected report numbers follow from the fixed payload built in reportPayload.
 */
package com.zentavan.solarcharger

import com.zentavan.solarcharger.ble.DiscoveredDevice
import com.zentavan.solarcharger.protocol.BatteryType
import com.zentavan.solarcharger.protocol.BleFrameDecoder
import com.zentavan.solarcharger.protocol.Crc16Modbus
import com.zentavan.solarcharger.protocol.MpptFrame
import com.zentavan.solarcharger.protocol.MpptV413Protocol
import com.zentavan.solarcharger.protocol.ProtectionStatus
import com.zentavan.solarcharger.protocol.Telemetry
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A V4.13 frame: AA 55, command, length, payload, CRC-16/MODBUS low byte first, CR LF. */
fun frame(command: Int, payload: ByteArray): ByteArray {
    // The CRC covers command, length and payload only, not the AA 55 header or the CR LF footer.
    // Length is a single byte, so payload sizes go from 0 to 255.
    val body = byteArrayOf(command.toByte(), payload.size.toByte()) + payload
    val crc = Crc16Modbus.calculate(body)
    // The CRC is stored low byte first, so 0x4B37 would be written as 37 4B.
    return byteArrayOf(0xAA.toByte(), 0x55) + body + byteArrayOf(crc.toByte(), (crc shr 8).toByte(), 0x0D, 0x0A)
}

class ProtocolTest {
    /**
     * ByteBuffer writes big-endian: four shorts come first, then four single bytes (type code 2
     * and temperature 41 among them), then five shorts, for 22 bytes in all. The setting voltage
     * sits in the tenth field.
     */
    private fun reportPayload(pvVoltage: Int = 3650, settingVoltage: Int = -12): ByteArray =
        ByteBuffer.allocate(22)
            .putShort(pvVoltage.toShort()).putShort(420).putShort(5440).putShort(250)
            .put(2).put(41).put(30).put(100)
            .putShort(1234).putShort(settingVoltage.toShort()).putShort(100).putShort(95).putShort(850)
            .array()

    private fun telemetry(type: BatteryType, lfp: Int = 16, li: Int = 15, gel: Int = 6, firmware: Int = 123) =
        Telemetry(36.5, 4.0, 54.0, 2.5, type, lfp, li, gel, 12.5, 40, firmware, 0, 0.3)

    @Test
    fun crcMatchesTheModbusCheckValue() {
        assertEquals(0x4B37, Crc16Modbus.calculate("123456789".toByteArray()))
        // Offset 2 and length 9 select the same nine digits inside the longer array, so the check
        // value matches the plain call.
        assertEquals(0x4B37, Crc16Modbus.calculate("xx123456789".toByteArray(), offset = 2, length = 9))
    }

    @Test
    fun reportIsScaledIntoTelemetryWithNeutralValuesForWhatItLacks() {
        val telemetry = (MpptV413Protocol.parse(frame(0x00, reportPayload())) as MpptFrame.Report).telemetry
        // The first four shorts are divided by 100: 3650 gives 36.5 V, 420 gives 4.2 A, 5440 gives
        // 54.4 V and 250 gives 2.5 A. Type code 2 gives LFP, and 1234 gives 12.34 kWh. Cell
        // counts, firmware, protection bits and 24-hour energy come out zero.
        assertEquals(36.5, telemetry.pvVoltageV, 1e-9)
        assertEquals(4.2, telemetry.pvCurrentA, 1e-9)
        assertEquals(54.4, telemetry.batteryVoltageV, 1e-9)
        assertEquals(2.5, telemetry.batteryCurrentA, 1e-9)
        assertEquals(BatteryType.LFP, telemetry.batteryType)
        assertEquals(41, telemetry.pcbTemperatureC)
        assertEquals(12.34, telemetry.cumulativeEnergyKwh, 1e-9)
        assertEquals(listOf(0, 0, 0, 0, 0), with(telemetry) { listOf(lfpCells, liCells, gelCells, firmwareVersionRaw, protectionBits) })
        assertEquals(0.0, telemetry.energy24hKwh, 0.0)

        // Readings above 0x7FFF stay positive; the setting voltage (-12 above) is the signed one.
        val high = (MpptV413Protocol.parse(frame(0x00, reportPayload(pvVoltage = 65000, settingVoltage = 300))) as MpptFrame.Report)
        // 65000 is 0xFDE8. Read as signed it would be −536; read unsigned it gives 65000 / 100 =
        // 650.0.
        assertEquals(650.0, high.telemetry.pvVoltageV, 1e-9)
    }

    @Test
    fun ackAndUnknownCommandsAreTold() {
        // Command 0x81 is an ack whose two payload bytes are the acked command and its value. Any
        // command parse doesn't know keeps its id and raw payload.
        assertEquals(MpptFrame.Ack(commandId = 2, value = 48), MpptV413Protocol.parse(frame(0x81, byteArrayOf(2, 48))))
        val unknown = MpptV413Protocol.parse(frame(0x42, byteArrayOf(1, 2, 3))) as MpptFrame.Unknown
        assertEquals(0x42, unknown.commandId)
        assertArrayEquals(byteArrayOf(1, 2, 3), unknown.payload)
    }

    @Test
    fun parseRejectsEachMalformedFrame() {
        val good = frame(0x81, byteArrayOf(2, 48))
        // Each entry breaks one rule. The first cuts the 10-byte ack to 7 bytes, the second has a
        // wrong first header byte, the third has an extra trailing byte and the fourth a wrong
        // last footer byte. The fifth changes the CRC low byte at index 6. The sixth is a report
        // one byte short of 22, and the last is an ack with one payload byte instead of two.
        val rejected = listOf(
            good.copyOf(7),
            good.copyOf().also { it[0] = 0x55 },
            good + 0x00,
            good.copyOf().also { it[it.lastIndex] = 0x0D },
            good.copyOf().also { it[6] = (it[6] + 1).toByte() },
            frame(0x00, ByteArray(21)),
            frame(0x81, byteArrayOf(2)),
        )
        rejected.forEach { bytes ->
            assertThrows(IllegalArgumentException::class.java) { MpptV413Protocol.parse(bytes) }
        }
    }

    @Test
    fun buildSetFramesWhatParseAcceptsWithinItsRanges() {
        // buildSet(3, 200) gives a command-3 frame with one value byte. Command 3 is neither a
        // report nor an ack, so parse reads it back as Unknown. Commands 0 and 6, and the values
        // 256 and −1, are refused.
        val set = MpptV413Protocol.buildSet(3, 200)
        assertArrayEquals(frame(3, byteArrayOf(200.toByte())), set)
        val parsed = MpptV413Protocol.parse(set) as MpptFrame.Unknown
        assertEquals(3, parsed.commandId)
        listOf(0 to 1, 6 to 1, 1 to 256, 1 to -1).forEach { (command, value) ->
            assertThrows(IllegalArgumentException::class.java) { MpptV413Protocol.buildSet(command, value) }
        }
    }

    @Test
    fun decoderJoinsSplitFramesAndSplitsJoinedOnes() {
        val decoder = BleFrameDecoder()
        val a = frame(0x81, byteArrayOf(1, 2))
        val b = frame(0x42, byteArrayOf(7))
        // Five bytes of a 10-byte frame yield nothing. The remaining five complete it, and a chunk
        // that holds two frames yields both, in order.
        assertTrue(decoder.append(a.copyOfRange(0, 5)).isEmpty())
        assertArrayEquals(a, decoder.append(a.copyOfRange(5, a.size)).single())
        assertEquals(listOf(a, b).map { it.toList() }, decoder.append(a + b).map { it.toList() })
    }

    @Test
    fun decoderSkipsGarbageFalseHeadersAndBadFrames() {
        val good = frame(0x81, byteArrayOf(1, 2))
        val badCrc = good.copyOf().also { it[6] = (it[6] + 1).toByte() }
        val badFooter = good.copyOf().also { it[it.lastIndex] = 0 }
        val falseHeader = byteArrayOf(0xAA.toByte(), 0x55, 0x00, 0x41)
        // The leading bytes 1, 2, 3 are skipped. The false header claims command 0 with length
        // 0x41, and two frames fail the CRC or footer check, yet the good frame still comes out.
        // So the decoder moves past each failed candidate without losing the frames behind it.
        val decoded = BleFrameDecoder().append(byteArrayOf(1, 2, 3) + falseHeader + badCrc + badFooter + good)
        assertEquals(listOf(good.toList()), decoded.map { it.toList() })
    }

    @Test
    fun decoderKeepsATrailingHeaderByteAndClearDropsWhatIsBuffered() {
        val decoder = BleFrameDecoder()
        val good = frame(0x81, byteArrayOf(1, 2))
        // A lone trailing 0xAA is kept as a possible header start, and the next chunk, which
        // begins with 0x55, completes the frame.
        assertTrue(decoder.append(byteArrayOf(9, 9, 0xAA.toByte())).isEmpty())
        assertArrayEquals(good, decoder.append(good.copyOfRange(1, good.size)).single())

        decoder.append(good.copyOfRange(0, 6))
        // clear drops the six buffered bytes, so the tail that arrives afterwards has no header
        // and yields nothing.
        decoder.clear()
        assertTrue(decoder.append(good.copyOfRange(6, good.size)).isEmpty())
    }

    @Test
    fun protectionBitsDecodeInOrderWithHighBitsCollapsed() {
        // 0x7F sets bits 0 to 6, but bit 5 yields no entry. 0x0181 sets bits 0, 7 and 8 and gives
        // [0, 7], and 0x8000 alone gives [7], so every bit from 7 up folds into one entry.
        assertEquals(listOf(0, 1, 2, 3, 4, 6), ProtectionStatus.decode(0x7F).map { it.bit })
        assertEquals("PCB 过温", ProtectionStatus.decode(0x10).single().name)
        assertTrue(ProtectionStatus.decode(0).isEmpty())
        assertEquals(listOf(0, 7), ProtectionStatus.decode(0x0181).map { it.bit })
        assertEquals(listOf(7), ProtectionStatus.decode(0x8000).map { it.bit })
    }

    @Test
    fun batteryTypeCodes() {
        // Codes 1, 2 and 3 map to GEL, LFP and LI. Codes 0 and 4 fall outside and give UNKNOWN.
        assertEquals(listOf(BatteryType.GEL, BatteryType.LFP, BatteryType.LI), (1..3).map(BatteryType::from))
        assertEquals(BatteryType.UNKNOWN, BatteryType.from(0))
        assertEquals(BatteryType.UNKNOWN, BatteryType.from(4))
    }

    @Test
    fun telemetryDerivesPowersEnergyFirmwareAndSystemVoltage() {
        // The powers are 36.5 × 4.0 = 146 W and 54.0 × 2.5 = 135 W, and total energy is 12.5 + 0.3
        // = 12.8 kWh. Raw firmware 123 reads as "v1.23". System voltage is 48 V for 16 LFP cells,
        // 60 V for 15 LI cells and 72 V for 6 GEL cells, and 17 LFP cells give null. UNKNOWN has
        // no active cell count, and 7 GEL cells mark the device's demo mode.
        val lfp = telemetry(BatteryType.LFP)
        assertEquals(146.0, lfp.pvPowerW, 1e-9)
        assertEquals(135.0, lfp.chargingPowerW, 1e-9)
        assertEquals(12.8, lfp.totalEnergyKwh, 1e-9)
        assertEquals("v1.23", lfp.firmwareVersion)
        assertEquals(16, lfp.activeCellCount)
        assertEquals(48.0, lfp.systemVoltageV!!, 0.0)
        assertEquals(60.0, telemetry(BatteryType.LI).systemVoltageV!!, 0.0)
        assertEquals(72.0, telemetry(BatteryType.GEL).systemVoltageV!!, 0.0)
        assertNull(telemetry(BatteryType.LFP, lfp = 17).systemVoltageV)
        assertNull(telemetry(BatteryType.UNKNOWN).activeCellCount)
        assertTrue(telemetry(BatteryType.GEL, gel = 7).isDeviceDemoMode)
    }

    @Test
    fun signalLabelEdges() {
        // −55 is strong, −56 and −70 are medium and −71 is weak, so both edges, −55 and −70,
        // belong to the stronger label.
        val labels = listOf(-55, -56, -70, -71).map { DiscoveredDevice("A", "ARCTECH", it).signalLabel }
        assertEquals(listOf("强", "中", "中", "弱"), labels)
    }
}
