/*
 * Draws an animated mileage graphic. Twenty-six dots drift left to right along a horizontal line,
 * and a pulsing burst of rays and glow circles sits just left of the line's start. Everything is
 * driven by one phase value, read from State on each draw, and the pass ends with the shared
 * border highlight in its non-current form.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

internal class MileageMetricCanvasDraw(
    private val amber: Color,
    private val coral: Color,
    private val phase: State<Float>
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val baseline = size.height * 0.615f
            val start = size.width * 0.25f
            val span = size.width * 0.43f

            // 沿基线流动的光点，颜色随进度由 amber 过渡到 coral
            repeat(26) { index ->
                val progress = (phase.value + index / 26f) % 1f
                // Each dot bobs at most 1.2dp above or below the baseline.
                val y = baseline + sin((index * 0.43f + progress * 7f) * PI).toFloat() * 1.2.dp.toPx()
                // Sizes cycle every five dots: 0.8, 1.18, 1.56, 1.94 and 2.32dp.
                val radius = (0.8f + (index % 5) * 0.38f).dp.toPx()
                val dropColor = if (progress < 0.68f) amber else coral
                // Alpha peaks at 0.9 when progress is 0.52 and fades toward the ends, to about
                // 0.21 at 0 and 0.26 at 1.
                drawCircle(
                    color = dropColor.copy(alpha = (1f - abs(progress - 0.52f) * 1.9f).coerceIn(0f, 1f) * 0.7f + 0.2f),
                    radius = radius,
                    center = Offset(start + span * progress, y)
                )
            }

            // 起点处的光芒与脉动光晕
            val pulse = 0.93f + 0.07f * sin(phase.value * PI * 2).toFloat()
            // The point sits 8dp left of the first dot. The pulse above keeps the glow radii
            // between 0.86 and 1.0 of full size.
            val strike = Offset(start - 8.dp.toPx(), baseline)
            // Twelve rays spaced 30 degrees apart, turning slowly as the phase advances.
            repeat(12) { index ->
                val angle = index * (PI / 6) + phase.value * 0.12f
                val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                // Each ray runs from 8dp to 17dp out from the point.
                drawLine(
                    color = amber.copy(alpha = 0.16f),
                    start = strike + direction * 8.dp.toPx(),
                    end = strike + direction * 17.dp.toPx(),
                    strokeWidth = 1.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
            // The outer glow is drawn first so that the brighter inner glow and the core paint
            // over it.
            drawCircle(amber.copy(alpha = 0.14f), radius = 17.dp.toPx() * pulse, center = strike)
            drawCircle(amber.copy(alpha = 0.32f), radius = 9.dp.toPx() * pulse, center = strike)

            // The core keeps a fixed size and does not pulse.
            drawCircle(Color(0xFFFFE47A), radius = 4.dp.toPx(), center = strike)
            drawMileageBorderHighlight(phase.value, isCurrent = false, coral = coral)
        }
    }
}
