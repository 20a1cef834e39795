/*
 * Paints an animated energy-flow backdrop onto a Compose DrawScope: a soft glow with rings,
 * twinkling dots, three drifting ornaments, and dashed connector lines with particles moving along
 * them. EnergyFlowDrawer is a function object that holds colours, an active flag, a vertical
 * position in dp and two State<Float> phases. The top-level drawEnergyFlow wraps plain floats in
 * fresh states and invokes the drawer on its receiver scope. ambientPhase drives the background
 * motion on every call, while phase scrolls the dashes and moves the particles only when active is
 * true.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zentavan.solarcharger.ui.theme.FlowBlue
import com.zentavan.solarcharger.ui.theme.FlowGreen
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

    /**
     * Reads both states only inside invoke, so each draw uses the phase values current at that
     * moment; it keeps no state of its own between calls.
     */
    private class EnergyFlowDrawer(
        private val lineBlue: Color,
        private val active: Boolean,
        private val lineGreen: Color,
        private val bottomLineCenter: Dp,
        private val ambientPhaseState: State<Float>,
        private val phaseState: State<Float>
    ) : (DrawScope) -> Unit {
        override fun invoke(canvas: DrawScope) {
            val size = canvas.size
            // Scale factor from canvas width against a 340dp reference, clamped so the art never
            // shrinks below 80% or grows past 118%. For example, a 300dp-wide canvas gives about
            // 0.88, and a 500dp-wide canvas gives about 1.47, which is clamped to 1.18.
            val unit = (size.width / canvas.run { 340.dp.toPx() }).coerceIn(0.80f, 1.18f)
            // Turns ambientPhase into radians, so one whole unit of ambientPhase is one full turn
            // of every sin/cos motion below.
            val phase = (ambientPhaseState.value * 2f * PI).toFloat()

            fun lengthScale(value: Dp): Float {
                return canvas.run { value.toPx() } * unit
            }

            val nodeGlow = Offset(size.width * 0.47f, size.height * 0.60f)
            // drawRect is called without a size, so it fills the whole canvas; the radial gradient
            // fades from faint blue at nodeGlow to transparent at 0.53 of the width.
            canvas.drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(FlowBlue.copy(alpha = 0.055f), Color.Transparent),
                    center = nodeGlow,
                    radius = size.width * 0.53f
                )
            )

            canvas.drawCircle(
                color = FlowBlue.copy(alpha = 0.075f),
                radius = size.width * 0.25f,
                center = nodeGlow,
                style = Stroke(width = lengthScale(0.65f.dp))
            )
            canvas.drawCircle(
                color = FlowBlue.copy(alpha = 0.055f),
                radius = size.width * 0.36f,
                center = nodeGlow,
                style = Stroke(width = lengthScale(0.65f.dp))
            )

            // Twelve fixed dot positions, given as fractions of width and height. Each dot
            // twinkles at a rate of 1, 1.16 or 1.32 times the phase depending on index % 3, and
            // the added index offsets its start. For index 4, that is sin(1.16·phase + 4), mapped
            // from -1..1 to 0..1.
            listOf(
                0.16f to 0.10f, 0.31f to 0.29f, 0.54f to 0.09f, 0.69f to 0.32f, 0.82f to 0.12f,
                0.12f to 0.62f, 0.27f to 0.76f, 0.57f to 0.72f, 0.73f to 0.55f, 0.94f to 0.69f,
                0.46f to 0.43f, 0.88f to 0.39f
            ).forEachIndexed { index, (xRatio, yRatio) ->
                val twinkle = (sin(phase * (1f + (index % 3) * 0.16f) + index) + 1f) / 2f
                val particleColor = when (index % 4) {
                    0 -> FlowBlue
                    1 -> FlowGreen
                    2 -> Color(0xFFB89CFF)
                    else -> Color.White
                }
                // Alpha runs from 0.18 when twinkle is 0 to 0.80 when it is 1. Every third dot,
                // starting at index 0, is drawn larger.
                canvas.drawCircle(
                    color = particleColor.copy(alpha = 0.18f + twinkle * 0.62f),
                    radius = lengthScale(if (index % 3 == 0) 1.25f.dp else 0.80f.dp),
                    center = Offset(size.width * xRatio, size.height * yRatio)
                )
            }

            // Circles around its base point on an ellipse 3dp wide and 2dp high, completing one
            // loop per ambient cycle.
            val pulsePeakCenter = Offset(
                size.width * 0.11f + cos(phase) * lengthScale(3f.dp),
                size.height * 0.51f + sin(phase) * lengthScale(2f.dp)
            )
            canvas.drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFFFFD463), Color(0xFFB75314)),
                    center = pulsePeakCenter,
                    radius = lengthScale(10f.dp)
                ),
                radius = lengthScale(8f.dp),
                center = pulsePeakCenter
            )
            // The top-left corner sits at minus half the width and height, so the 30×9dp ring
            // stays centred on the pulse.
            canvas.drawOval(
                color = Color(0xFF9B83D8).copy(alpha = 0.72f),
                topLeft = Offset(
                    pulsePeakCenter.x - lengthScale(15f.dp),
                    pulsePeakCenter.y - lengthScale(4.5f.dp)
                ),
                size = Size(lengthScale(30f.dp), lengthScale(9f.dp)),
                style = Stroke(width = lengthScale(1.1f.dp))
            )

            // Bobs only vertically, by up to 3dp, at 0.8 times the ambient rate.
            val cloudCenter = Offset(
                size.width * 0.08f,
                size.height * 0.70f + sin(phase * 0.8f) * lengthScale(3f.dp)
            )
            canvas.drawOval(
                color = Color(0xFFD9F6FF).copy(alpha = 0.78f),
                topLeft = Offset(
                    cloudCenter.x - lengthScale(8f.dp),
                    cloudCenter.y - lengthScale(2f.dp)
                ),
                size = Size(lengthScale(16f.dp), lengthScale(4f.dp))
            )
            canvas.drawCircle(
                color = Color(0xFF61D7FF),
                radius = lengthScale(2.6f.dp),
                center = cloudCenter
            )

            // Orbits at 0.7 times the ambient rate, swinging 2dp horizontally and 3dp vertically.
            val batterySparkCenter = Offset(
                size.width * 0.93f + cos(phase * 0.7f) * lengthScale(2f.dp),
                size.height * 0.72f + sin(phase * 0.7f) * lengthScale(3f.dp)
            )
            canvas.drawCircle(
                color = FlowBlue.copy(alpha = 0.15f),
                radius = lengthScale(13f.dp),
                center = batterySparkCenter
            )
            // The gradient centre is shifted 2dp up and left of the disc centre, so the colour
            // ramp is off-centre.
            canvas.drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF87D8FF), Color(0xFF174DB5)),
                    center = batterySparkCenter - Offset(lengthScale(2f.dp), lengthScale(2f.dp)),
                    radius = lengthScale(9f.dp)
                ),
                radius = lengthScale(7f.dp),
                center = batterySparkCenter
            )

            // Lines stay visible but are dimmed to about a third of their opacity when inactive.
            val solarLineColor = lineBlue.copy(alpha = if (active) 0.58f else 0.18f)
            val gridLineColor = lineGreen.copy(alpha = if (active) 0.50f else 0.16f)
            val solarStart = Offset(size.width * 0.09f, size.height * 0.22f)
            val solarEnd = Offset(size.width * 0.87f, size.height * 0.22f)
            // Unlike the sizes above, these positions use plain dp-to-px and are not multiplied by
            // unit.
            val batteryY = canvas.run { bottomLineCenter.toPx() }
            val batteryStart = Offset(size.width * 0.343f, batteryY)
            val horizontalY = size.height * 0.54f
            // This gap is left on both sides of horizontalY, giving the 26dp break in the vertical
            // line where the junction sits.
            val verticalGap = canvas.run { 13.dp.toPx() }
            val verticalTopStart = solarEnd.y + verticalGap
            val verticalTopEnd = horizontalY - verticalGap
            val verticalBottomStart = horizontalY + verticalGap
            // The lower vertical segment stops 15dp above the bottom line.
            val verticalBottomEnd = batteryY - canvas.run { 15.dp.toPx() }
            // With a 340dp-wide canvas, batteryStart.x is about 116.6dp, so batteryEnd.x is about
            // 153.6dp, and loadStart is at 223dp.
            val batteryEnd = Offset(batteryStart.x + canvas.run { 37.dp.toPx() }, batteryY)
            val loadStart = Offset(size.width - canvas.run { 117.dp.toPx() }, batteryY)
            // Dashes scroll with the flow phase only while active
            val dashOffsetValue = if (active) -lengthScale(15f.dp) * phaseState.value else 0f
            // The dash and gap add up to 15dp, which matches the 15dp scroll distance per unit of
            // phase. Phase moving from 0 to 1 therefore shifts the pattern by exactly one period,
            // and wrapping back to 0 causes no visible jump.
            val lineEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(lengthScale(7f.dp), lengthScale(8f.dp)),
                phase = dashOffsetValue
            )
            val mainLineWidth = lengthScale(1.25f.dp)

            // All four segments share the same dash effect, so their dashes scroll in step.
            canvas.drawLine(
                color = solarLineColor,
                start = solarStart,
                end = solarEnd,
                strokeWidth = mainLineWidth,
                cap = StrokeCap.Round,
                pathEffect = lineEffect
            )
            canvas.drawLine(
                color = gridLineColor,
                start = Offset(solarEnd.x, verticalTopStart),
                end = Offset(solarEnd.x, verticalTopEnd),
                strokeWidth = mainLineWidth,
                cap = StrokeCap.Round,
                pathEffect = lineEffect
            )
            canvas.drawLine(
                color = gridLineColor,
                start = Offset(solarEnd.x, verticalBottomStart),
                end = Offset(solarEnd.x, verticalBottomEnd),
                strokeWidth = mainLineWidth,
                cap = StrokeCap.Round,
                pathEffect = lineEffect
            )
            // Starts at loadStart on the right and ends at batteryEnd, so the dash scroll and the
            // particle both run right to left.
            canvas.drawLine(
                color = gridLineColor,
                start = loadStart,
                end = batteryEnd,
                strokeWidth = mainLineWidth,
                cap = StrokeCap.Round,
                pathEffect = lineEffect
            )

            // Each particle is a faint 7dp halo under a solid 2.8dp core, placed by interpolate
            // between a segment's two ends at phaseState.value.
            if (active) {
                canvas.drawCircle(
                    color = lineBlue.copy(alpha = 0.22f),
                    radius = lengthScale(7f.dp),
                    center = interpolate(solarStart, solarEnd, phaseState.value)
                )
                canvas.drawCircle(
                    color = lineBlue,
                    radius = lengthScale(2.8f.dp),
                    center = interpolate(solarStart, solarEnd, phaseState.value)
                )
                // Spans both vertical segments and the gap between them as one path, so the
                // particle moves continuously from top to bottom instead of restarting at the
                // junction.
                val verticalParticle = interpolate(
                    Offset(solarEnd.x, verticalTopStart),
                    Offset(solarEnd.x, verticalBottomEnd),
                    phaseState.value
                )
                // Hide the particle while it passes the gap around the horizontal junction
                if (verticalParticle.y !in verticalTopEnd..verticalBottomStart) {
                    canvas.drawCircle(
                        color = lineGreen.copy(alpha = 0.22f),
                        radius = lengthScale(7f.dp),
                        center = verticalParticle
                    )
                    canvas.drawCircle(
                        color = lineGreen,
                        radius = lengthScale(2.8f.dp),
                        center = verticalParticle
                    )
                }
                canvas.drawCircle(
                    color = lineGreen.copy(alpha = 0.22f),
                    radius = lengthScale(7f.dp),
                    center = interpolate(loadStart, batteryEnd, phaseState.value)
                )
                canvas.drawCircle(
                    color = lineGreen,
                    radius = lengthScale(2.8f.dp),
                    center = interpolate(loadStart, batteryEnd, phaseState.value)
                )
            }
        }
    }

/**
 * Draws the energy-flow card's background with [EnergyFlowDrawer] at the given animation phases.
 */
internal fun DrawScope.drawEnergyFlow(
    lineBlue: Color,
    active: Boolean,
    lineGreen: Color,
    bottomLineCenter: Dp,
    ambientPhase: Float,
    phase: Float,
) = EnergyFlowDrawer(
    lineBlue, active, lineGreen, bottomLineCenter, mutableFloatStateOf(ambientPhase), mutableFloatStateOf(phase)
)(this)
