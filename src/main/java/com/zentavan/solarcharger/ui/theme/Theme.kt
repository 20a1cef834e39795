/*
 * Defines the app's dark and light Material 3 color schemes and installs one of them through
 * SolarTheme, which defaults to dark. The composable color getters read back from
 * MaterialTheme.colorScheme, so they give whichever scheme the nearest enclosing theme installed.
 * The three public fixed colors bypass that and stay the same in both modes.
 */
package com.zentavan.solarcharger.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkBackground = Color(0xFF081225)
private val DarkSurface = Color(0xFF141D32)
private val DarkSurfaceRaised = Color(0xFF192238)
private val DarkTextPrimary = Color(0xFFF2F3FF)
private val DarkTextSecondary = Color(0xFFA8ABBC)
private val DarkCoral = Color(0xFFEF7058)
private val DarkBlue = Color(0xFF4D87E8)
private val DarkAmber = Color(0xFFFFC20A)

private val LightBackground = Color(0xFFFFF9F6)
private val LightSurface = Color(0xFFF9EFEB)
private val LightSurfaceRaised = Color(0xFFFFFDFC)
private val LightTextPrimary = Color(0xFF211D1B)
private val LightTextSecondary = Color(0xFF6F6865)

/**
 * These values are plain constants, not scheme lookups, so switching darkTheme never changes them.
 */
val CyanSoft = Color(0xFF0A817B)
val FlowBlue = Color(0xFF00C8FF)
val FlowGreen = Color(0xFF00F0B8)

/**
 * Roles not passed here keep darkColorScheme's defaults, and error reuses the same coral as
 * primary.
 */
private val SolarDarkColors: ColorScheme = darkColorScheme(
    primary = DarkCoral,
    onPrimary = DarkBackground,
    secondary = DarkBlue,
    onSecondary = DarkTextPrimary,
    tertiary = DarkAmber,
    background = DarkBackground,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkSurfaceRaised,
    onSurfaceVariant = DarkTextSecondary,
    error = DarkCoral,
)

/**
 * Primary and secondary repeat the dark scheme's coral and blue hex values, but tertiary here is a
 * green rather than amber.
 */
private val SolarLightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFFEF7058),
    onPrimary = Color.White,
    secondary = Color(0xFF4D87E8),
    onSecondary = Color.White,
    tertiary = Color(0xFF33A16C),
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceRaised,
    onSurfaceVariant = LightTextSecondary,
    error = Color(0xFFBA1A1A),
)

/**
 * These getters can only be read inside a composable, and each returns a role of the scheme
 * currently in effect.
 */
val Background: Color
    @Composable get() = MaterialTheme.colorScheme.background

val SurfaceRaised: Color
    @Composable get() = MaterialTheme.colorScheme.surfaceVariant

/**
 * Cyan resolves to the primary role, which is the coral 0xFFEF7058 in both schemes, while Coral
 * below returns the blue secondary.
 */
val Cyan: Color
    @Composable get() = MaterialTheme.colorScheme.primary

val Coral: Color
    @Composable get() = MaterialTheme.colorScheme.secondary

/**
 * In light mode this yields the green tertiary 0xFF33A16C, not an amber.
 */
val Amber: Color
    @Composable get() = MaterialTheme.colorScheme.tertiary

val TextPrimary: Color
    @Composable get() = MaterialTheme.colorScheme.onBackground

val TextSecondary: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
fun SolarTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // The flag only picks between the two fixed schemes.
    MaterialTheme(
        colorScheme = if (darkTheme) SolarDarkColors else SolarLightColors,
        content = content,
    )
}
