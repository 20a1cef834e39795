package com.zentavan.solarcharger

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zentavan.solarcharger.data.ProductConfig
import com.zentavan.solarcharger.protocol.ProtectionAlert
import com.zentavan.solarcharger.protocol.Telemetry
import com.zentavan.solarcharger.ui.theme.Amber
import com.zentavan.solarcharger.ui.theme.Coral
import com.zentavan.solarcharger.ui.theme.Cyan
import com.zentavan.solarcharger.ui.theme.FlowGreen
import com.zentavan.solarcharger.ui.theme.SurfaceRaised
import com.zentavan.solarcharger.ui.theme.TextSecondary

private val ReferenceIcons = FontFamily(Font(R.font.reference_material_icons))

/** One icon codepoint of the reference icon font. */
@Composable
private fun IconGlyph(codepoint: Int, size: TextUnit, color: Color) {
    Text(String(Character.toChars(codepoint)), fontFamily = ReferenceIcons, fontSize = size, color = color)
}

/** Title, link status and device button, then one line per active protection alert. */
@Composable
internal fun DashboardHeader(
    online: Boolean,
    onBluetooth: () -> Unit,
    alerts: List<ProtectionAlert>,
    telemetry: Telemetry?,
) {
    val demoScenario by viewModel<SolarViewModel>().demoScenario.collectAsState()
    Column(Modifier.padding(horizontal = 14.dp)) {
        ReferenceTopBar(
            title = "光伏智充",
            status = when {
                demoScenario != null -> "演示"
                online -> "BLE"
                else -> "未连接"
            },
            onBluetooth = onBluetooth,
        )
        telemetry?.let {
            Text(
                "电池 ${it.batteryVoltageV.format(2)} V · ${it.batteryType.displayName}",
                color = TextSecondary,
                fontSize = 13.sp,
            )
        }
        alerts.forEach { alert ->
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(18.dp), onDraw = StatusSpeakerIconCanvas)
                Text(alert.name, color = Cyan, fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
}

@Composable
internal fun BleErrorBanner(message: String) {
    Text(
        message,
        color = Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .background(Color(0xFFB3261E), RoundedCornerShape(12.dp))
            .padding(12.dp),
    )
}

@Composable
internal fun BluetoothButton(onBluetooth: () -> Unit) {
    Button(
        onClick = onBluetooth,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .height(52.dp),
    ) {
        Text("连接蓝牙设备", fontSize = 16.sp)
    }
}

/**
 * The energy-flow card. The flow is active while the panel delivers power, and not in the standby
 * demo; alerts turn the output line to the alert colour.
 */
@Composable
internal fun DashboardEnergy(
    telemetry: Telemetry?,
    darkDashboard: Boolean,
    alerts: List<ProtectionAlert>,
    demoScenario: DemoScenario,
    energyHeight: Dp,
    liveAccent: Color,
) {
    val active = telemetry != null && telemetry.pvPowerW > 0.0 && demoScenario != DemoScenario.STANDBY
    val transition = rememberInfiniteTransition(label = "energy")
    val ambientPhase = transition.animateFloat(0f, 1f, infiniteRepeatable(tween(6_000, easing = LinearEasing)), "ambient")
    val phase = transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1_800, easing = LinearEasing)), "flow")
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .height(energyHeight)
            .background(if (darkDashboard) Color(0xFF0B1730) else Color(0xFF1E2A44), RoundedCornerShape(20.dp)),
    ) {
        val width = maxWidth
        Column {
            EnergyFlowCardContent(
                ambientPhase = ambientPhase,
                lineBlue = liveAccent,
                active = active,
                lineGreen = if (alerts.isEmpty()) FlowGreen else Amber,
                bottomLineCenter = energyHeight * 0.84f,
                phase = phase,
                availableWidth = width,
                cardHeight = energyHeight,
                carWidth = width * 0.42f,
                carHeight = energyHeight * 0.36f,
                compactLayout = width < 360.dp,
                topLineOffset = energyHeight * 0.22f - 18.dp,
                telemetry = telemetry,
                chipHorizontalPadding = 4.dp,
                chipFont = 10.sp,
                chipVerticalPadding = 4.dp,
                bottomChipHeight = 30.dp,
                glowStrength = 1f,
                bottomChipFont = 11.sp,
            )
        }
    }
}

/** Mileage and carbon reduction that the total energy stands for (ProductConfig). */
@Composable
internal fun DashboardLargeMetrics(telemetry: Telemetry?, height: Dp) {
    val energyKwh = telemetry?.totalEnergyKwh
    val phase = rememberInfiniteTransition(label = "mileage")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(2_400, easing = LinearEasing)), "mileage")
    val amber = Amber
    val coral = Coral
    val mileageDraw = remember(amber, coral) { MileageMetricCanvasDraw(amber, coral, phase) }
    Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.weight(1f)) {
            DashboardMetricCard(
                modifier = Modifier.fillMaxWidth(),
                icon = 0xF6FF,
                label = "可行驶里程",
                value = energyKwh?.let { (it * ProductConfig.MILEAGE_KM_PER_KWH).format(1) } ?: "--",
                unit = "km",
                valueColor = amber,
                height = height,
            )
            Canvas(Modifier.matchParentSize(), onDraw = mileageDraw)
        }
        DashboardMetricCard(
            modifier = Modifier.weight(1f),
            icon = 0xF4BC,
            label = "减少碳排放",
            value = energyKwh?.let { (it * ProductConfig.CARBON_REDUCTION_KG_PER_KWH).format(2) } ?: "--",
            unit = "kg",
            valueColor = FlowGreen,
            height = height,
        )
    }
}

@Composable
internal fun DashboardMetricCard(
    modifier: Modifier,
    icon: Int,
    label: String,
    value: String,
    unit: String,
    valueColor: Color,
    height: Dp,
) {
    Column(
        modifier
            .height(height)
            .background(SurfaceRaised, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconGlyph(icon, 16.sp, valueColor)
            Text(label, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = valueColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(unit, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
        }
    }
}

@Composable
internal fun ReferenceSunAnimation(modifier: Modifier) {
    AndroidView(factory = SunAnimationFactory, modifier = modifier, update = SunAnimationResume)
}

/** A pill on the energy-flow card: an optional icon, its text and optional trailing dots. */
@Composable
internal fun FlowChip(
    text: String,
    modifier: Modifier = Modifier,
    icon: Int? = null,
    compactIcon: Boolean = false,
    fontSize: TextUnit,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    accent: Color,
    glowStrength: Float = 0f,
    trailingDotAccents: Boolean = false,
    fillHeight: Boolean = false,
) {
    val shape = RoundedCornerShape(50)
    Row(
        modifier
            .shadow((10 * glowStrength).dp, shape, ambientColor = accent, spotColor = accent)
            .background(Color(0xE60B1730), shape)
            .border(1.dp, accent.copy(alpha = 0.7f), shape)
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let {
            IconGlyph(it, if (compactIcon) fontSize else fontSize * 1.4f, accent)
            Spacer(Modifier.width(3.dp))
        }
        Text(text, color = Color.White, fontSize = fontSize, maxLines = 1, softWrap = false)
        if (trailingDotAccents) {
            repeat(2) {
                Box(Modifier.padding(start = 2.dp).size(2.dp).background(accent, CircleShape))
            }
        }
    }
}

/** "60V 铅酸电池": nominal system voltage and the chemistry's short name. */
internal fun Telemetry.batteryConfigurationLabel(): String =
    "${systemVoltageV?.toInt() ?: "--"}V ${batteryType.shortDisplayName}"

internal fun Double.format(digits: Int): String = "%.${digits}f".format(this)

/** Energy in kWh as value and unit, in Wh below 1 kWh and in MWh from 1000 kWh. */
internal fun Double.asDynamicEnergy(): Pair<String, String> = when {
    this < 1.0 -> (this * 1000).format(0) to "Wh"
    this < 1000.0 -> format(2) to "kWh"
    else -> (this / 1000).format(2) to "MWh"
}

internal fun interpolate(start: Offset, end: Offset, fraction: Float): Offset = lerp(start, end, fraction)

/** A coral glint that runs along the card's border with the phase; brighter on the current card. */
internal fun DrawScope.drawMileageBorderHighlight(phase: Float, isCurrent: Boolean, coral: Color) {
    val stroke = 1.2.dp.toPx()
    val center = size.width * phase
    drawRoundRect(
        brush = Brush.horizontalGradient(
            listOf(Color.Transparent, coral.copy(alpha = if (isCurrent) 0.9f else 0.5f), Color.Transparent),
            startX = center - size.width * 0.3f,
            endX = center + size.width * 0.3f,
        ),
        topLeft = Offset(stroke / 2, stroke / 2),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius(16.dp.toPx()),
        style = Stroke(stroke),
    )
}
