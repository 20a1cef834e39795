/*
 * Three stateless Compose pieces for the statistics screens: a title row with a pill-shaped status
 * tag and a device button, a card that sets two readings over a progress bar, and a small tile
 * that shows a value with its unit. All of them take strings that are already formatted, so any
 * rounding or unit choice happens in the caller. The two cards share the raised surface colour, 16
 * dp rounded corners and 14 dp inner padding, so they line up when stacked together on one screen.
 */
package com.zentavan.solarcharger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentavan.solarcharger.ui.theme.Cyan
import com.zentavan.solarcharger.ui.theme.SurfaceRaised
import com.zentavan.solarcharger.ui.theme.TextPrimary
import com.zentavan.solarcharger.ui.theme.TextSecondary

/** A screen title with the link status beside it and the device button at the end. */
@Composable
internal fun ReferenceTopBar(title: String, status: String, onBluetooth: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        // RoundedCornerShape(50) is a percentage, so the border's ends are fully round whatever
        // the status text's length.
        Text(
            status,
            color = Cyan,
            fontSize = 12.sp,
            modifier = Modifier
                .border(1.dp, Cyan, RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
        // The weighted spacer takes all the width left over, which always pushes the device button
        // to the row's far end.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onBluetooth) { Text("设备") }
    }
}

/** Two readings side by side over a bar; progress is read on a 0–100 scale. */
@Composable
internal fun TrendCard(
    title: String,
    leftLabel: String,
    leftValue: String,
    rightLabel: String,
    rightValue: String,
    color: Color,
    progress: Double,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(SurfaceRaised, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = TextPrimary, fontWeight = FontWeight.Bold)
        Row {
            // Both halves get the same weight, so each reading takes half the width and the right
            // column starts at the middle however long the left text is.
            Column(Modifier.weight(1f)) {
                Text(leftLabel, color = TextSecondary, fontSize = 12.sp)
                Text(leftValue, color = TextPrimary, fontSize = 18.sp)
            }
            Column(Modifier.weight(1f)) {
                Text(rightLabel, color = TextSecondary, fontSize = 12.sp)
                // Only the right value takes the accent colour, and the bar below uses that colour
                // too, which ties the two together visually.
                Text(rightValue, color = color, fontSize = 18.sp)
            }
        }
        // Progress arrives on a 0–100 scale and is divided by 100, then clamped: 45.0 gives 0.45,
        // 130.0 gives 1.0, and −5.0 gives 0.0.
        LinearProgressIndicator(
            progress = { (progress / 100).toFloat().coerceIn(0f, 1f) },
            color = color,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A labelled value with its unit in small type. The caller's modifier sets its size and place, for
 * example a weight inside a Row, and the background and padding are added after it.
 */
@Composable
internal fun MetricCard(modifier: Modifier, title: String, value: String, unit: String, accent: Color) {
    Column(
        modifier
            .background(SurfaceRaised, RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        Text(title, color = TextSecondary, fontSize = 12.sp)
        // Bottom alignment plus the unit's 3 dp bottom padding sets the small unit text near the
        // foot of the larger value instead of on the row's bottom edge.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(unit, color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, bottom = 3.dp))
        }
    }
}
