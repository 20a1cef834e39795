/*
 * Draws a small speaker icon with one sound wave into any DrawScope, so it can be passed wherever
 * a draw lambda is expected. All coordinates are in dp and converted with toPx, so the icon scales
 * with screen density.
 */
package com.zentavan.solarcharger

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal object StatusSpeakerIconCanvas : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.run {
            val stroke = Color(0xFF49C7FF)
            // The path is a box from x 2 to 6dp and y 7 to 11dp, widening into a cone at x 10 that
            // spans y 3 to 15. close() joins the last point back to the start.
            val speaker = Path().apply {
                moveTo(2.dp.toPx(), 7.dp.toPx())
                lineTo(6.dp.toPx(), 7.dp.toPx())
                lineTo(10.dp.toPx(), 3.dp.toPx())
                lineTo(10.dp.toPx(), 15.dp.toPx())
                lineTo(6.dp.toPx(), 11.dp.toPx())
                lineTo(2.dp.toPx(), 11.dp.toPx())
                close()
            }
            drawPath(speaker, color = stroke)
            // The oval spans x 7 to 15dp and y 4 to 14dp, so its centre sits at y 9, level with
            // the speaker's middle. Sweeping 96° from -48° draws only the right-facing curve.
            drawArc(
                color = stroke,
                startAngle = -48f,
                sweepAngle = 96f,
                useCenter = false,
                topLeft = Offset(7.dp.toPx(), 4.dp.toPx()),
                size = Size(8.dp.toPx(), 10.dp.toPx()),
                style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round)
            )
        }
    }
}
