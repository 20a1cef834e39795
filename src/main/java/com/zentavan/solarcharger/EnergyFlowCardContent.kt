/*
 * Draws the energy-flow card as layers stacked in one Box: a Canvas with the flow lines, a sun
 * animation, a vehicle image, and FlowChip labels placed at fractions of availableWidth and
 * cardHeight. The two animated phases are passed down to the Canvas only, and the active flag
 * decides whether the icon chips glow. Telemetry fills the power, temperature and battery labels,
 * and any missing value shows as "--". Later children draw over earlier ones, so the lines sit
 * behind everything else.
 */
package com.zentavan.solarcharger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.zentavan.solarcharger.R
import com.zentavan.solarcharger.protocol.Telemetry

/**
 * Places every element from sizes the caller has already measured and does no measuring itself.
 * bottomLineCenter serves two purposes: it positions the bottom line in drawEnergyFlow and centers
 * the bottom chip row, so those two stay in step only while both use this one value.
 */
@Composable
internal fun ColumnScope.EnergyFlowCardContent(
    ambientPhase: State<Float>,
    lineBlue: Color,
    active: Boolean,
    lineGreen: Color,
    bottomLineCenter: Dp,
    phase: State<Float>,
    availableWidth: Dp,
    cardHeight: Dp,
    carWidth: Dp,
    carHeight: Dp,
    compactLayout: Boolean,
    topLineOffset: Dp,
    telemetry: Telemetry?,
    chipHorizontalPadding: Dp,
    chipFont: TextUnit,
    chipVerticalPadding: Dp,
    bottomChipHeight: Dp,
    glowStrength: Float,
    bottomChipFont: TextUnit,
) {
    // Uses TopStart alignment, so any child without its own align starts at the card's top-left
    // corner and moves only by its offset.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The phase states are read inside the draw lambda, so Compose redraws the Canvas on each
        // animation frame without recomposing the rest of the card.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawEnergyFlow(
                lineBlue,
                active,
                lineGreen,
                bottomLineCenter,
                ambientPhase.value,
                phase.value,
            )
        }

        // Sun layer, centered at 9% of the width and 22% of the height.
        val sunCenterX = availableWidth * 0.09f
        val sunCenterY = cardHeight * 0.22f

        // The 54.dp sun is shifted back by half its size, 27.dp, so that its center falls on the
        // computed point. For example, with a 360.dp width and a 200.dp height, the center is at
        // (32.4, 44) and the top-left corner is at (5.4, 17).
        ReferenceSunAnimation(
            modifier = Modifier
                .offset(
                    x = sunCenterX - 27.dp,
                    y = sunCenterY - 27.dp,
                )
                .size(54.dp),
        )

        // The image is centered in the card, then pushed left by 6% of the width and down by 6.5%
        // of the height, which leaves room for the chips on the right.
        Image(
            painter = painterResource(id = R.drawable.tricycle_reference),
            contentDescription = "光伏智充车辆",
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = availableWidth * -0.06f, y = cardHeight * 0.065f)
                .width(carWidth)
                .height(carHeight),
            contentScale = ContentScale.Fit,
        )

        // Top line: solar panel / input / MPPT.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = availableWidth * 0.22f, end = if (compactLayout) 7.dp else 11.dp)
                .offset(y = topLineOffset),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This chip glows only while active is true. A strength of 0f is passed otherwise, and
            // the input chip between the icon chips passes no glow argument at all.
            FlowChip(
                text = "光伏板",
                modifier = Modifier
                    .width(78.dp)
                    .height(37.dp),
                icon = 0xF4BC,
                fontSize = chipFont,
                horizontalPadding = chipHorizontalPadding,
                verticalPadding = chipVerticalPadding,
                accent = lineBlue,
                glowStrength = if (active) glowStrength else 0f,
            )
            FlowChip(
                text = "输入 ${telemetry?.pvPowerW?.format(2) ?: "--"}W",
                modifier = Modifier
                    .width(84.dp)
                    .height(27.dp),
                fontSize = chipFont,
                horizontalPadding = chipHorizontalPadding,
                verticalPadding = chipVerticalPadding,
                accent = lineBlue,
                trailingDotAccents = true,
            )
            FlowChip(
                text = "MPPT",
                modifier = Modifier
                    .width(74.dp)
                    .height(37.dp),
                icon = 0xF5CA,
                fontSize = chipFont,
                horizontalPadding = chipHorizontalPadding,
                verticalPadding = chipVerticalPadding,
                accent = lineBlue,
                glowStrength = if (active) glowStrength else 0f,
            )
        }

        // The horizontal offset matches the top row's end padding, 7 or 11 dp depending on
        // compactLayout, so this chip's right edge lines up with the right end of that row. If the
        // temperature is null, the label reads "--°C".
        FlowChip(
            text = "${telemetry?.pcbTemperatureC ?: "--"}°C",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = (if (compactLayout) (-7) else -11).dp, y = (if (compactLayout) 7 else 10).dp)
                .width(64.dp)
                .height(26.dp),
            icon = 0xF022C,
            compactIcon = true,
            fontSize = chipFont,
            horizontalPadding = chipHorizontalPadding + 2.dp,
            verticalPadding = chipVerticalPadding,
            accent = lineBlue,
        )

        // Uses the green accent, like the bottom row, instead of the blue of the input side. Its
        // right inset is the same as that of the temperature chip above it.
        FlowChip(
            text = "输出 ${telemetry?.chargingPowerW?.format(2) ?: "--"}W",
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = (if (compactLayout) (-7) else -11).dp, y = cardHeight * 0.04f)
                .width(82.dp)
                .height(27.dp),
            fontSize = chipFont,
            horizontalPadding = chipHorizontalPadding,
            verticalPadding = chipVerticalPadding,
            accent = lineGreen,
            trailingDotAccents = true,
        )

        // Bottom line: drive motor and battery bank.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(bottomChipHeight + 10.dp)
                .offset(y = bottomLineCenter - bottomChipHeight / 2 - 5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The offset takes off half of the 84.dp width, which puts the chip's center at 34.3%
            // of the width. At a width of 360.dp, the center is at 123.48 and the left edge is at
            // 81.48. Because of fillMaxHeight, the chip fills the enclosing Box, whose height is
            // bottomChipHeight + 10.dp. That Box is offset so that its center lies exactly on
            // bottomLineCenter: with a chip height of 30 and a center of 160, the Box spans 140 to
            // 180.
            FlowChip(
                text = "驱动电机",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = availableWidth * 0.343f - 42.dp)
                    .fillMaxHeight()
                    .width(84.dp),
                icon = 0xF6FF,
                fillHeight = true,
                fontSize = bottomChipFont,
                horizontalPadding = 4.dp,
                verticalPadding = 0.dp,
                accent = lineGreen,
                glowStrength = if (active) glowStrength else 0f,
            )

            // Held 8.dp in from the right edge. If there is no telemetry, the label falls back to
            // "--".
            FlowChip(
                text = telemetry?.batteryConfigurationLabel() ?: "--",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .offset(x = (-8).dp)
                    .fillMaxHeight()
                    .width(114.dp),
                icon = 0xF5AE,
                fillHeight = true,
                fontSize = bottomChipFont,
                horizontalPadding = 4.dp,
                verticalPadding = 0.dp,
                accent = lineGreen,
                glowStrength = if (active) glowStrength else 0f,
            )
        }
    }
}
