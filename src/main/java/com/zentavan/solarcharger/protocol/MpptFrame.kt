/*
 * Results of MpptV413Protocol.parse: acknowledgement, telemetry report, or unrecognized command
 * with its raw payload.
 */
package com.zentavan.solarcharger.protocol

sealed interface MpptFrame {
    data class Ack(
        val commandId: Int,
        val value: Int
    ) : MpptFrame

    data class Report(
        val telemetry: Telemetry
    ) : MpptFrame

    data class Unknown(
        val commandId: Int,
        val payload: ByteArray
    ) : MpptFrame
}
