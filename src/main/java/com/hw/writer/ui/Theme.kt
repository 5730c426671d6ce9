/*
 * Builds the app's Material 3 light and dark color schemes and a theme composable that picks one
 * of them by a dark flag. It wraps the given content in MaterialTheme with that scheme and
 * supplies the result of hwMetrics through LocalHWMetrics. Both schemes take their background,
 * surface and onSurfaceVariant colors from HWColors. Three status colors are also defined; they
 * sit outside either scheme.
 */
package com.hw.writer.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.hw.writer.core.GuiStyle

/** 主色：浅色 / 深色主题下的蓝。 */
private val HWBlueLight = Color(0xFF007AE6)
/**
 * A lighter blue than HWBlueLight, used as primary only in DarkColors.
 */
private val HWBlueDark = Color(0xFF2E94FF)

/**
 * Entries not listed here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = HWBlueLight,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD2E8FF),
    onPrimaryContainer = Color(0xFF001D33),
    secondary = Color(0xFF50606E),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD4E4F5),
    onSecondaryContainer = Color(0xFF0C1D29),
    tertiary = Color(0xFF00696E),
    onTertiary = Color.White,
    background = HWColors.pageLight,
    onBackground = Color(0xFF1C1C1E),
    surface = HWColors.pageLight,
    onSurface = Color(0xFF1C1C1E),
    surfaceVariant = Color(0xFFE3E3E8),
    onSurfaceVariant = HWColors.subLight,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = Color(0xFF8A8A8F),
    outlineVariant = Color(0xFFD1D1D6),
    surfaceContainer = Color(0xFFF2F2F7),
    surfaceContainerHigh = Color(0xFFE9E9EF),
    surfaceContainerHighest = Color(0xFFE3E3E8),
    surfaceContainerLow = Color(0xFFF7F7FA),
    surfaceContainerLowest = Color(0xFFFFFFFF),
)

/**
 * Mirrors LightColors entry for entry, with its on-colors set for dark surfaces.
 */
private val DarkColors = darkColorScheme(
    primary = HWBlueDark,
    onPrimary = Color(0xFF00325A),
    primaryContainer = Color(0xFF00497E),
    onPrimaryContainer = Color(0xFFD2E8FF),
    secondary = Color(0xFFB8C8D8),
    onSecondary = Color(0xFF22323F),
    secondaryContainer = Color(0xFF394956),
    onSecondaryContainer = Color(0xFFD4E4F5),
    tertiary = Color(0xFF4CDADE),
    onTertiary = Color(0xFF003739),
    background = HWColors.pageDark,
    onBackground = Color(0xFFE5E5E9),
    surface = HWColors.pageDark,
    onSurface = Color(0xFFE5E5E9),
    surfaceVariant = Color(0xFF3A3A3C),
    onSurfaceVariant = HWColors.subDark,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    outline = Color(0xFF8E8E93),
    outlineVariant = Color(0xFF3A3A3C),
    surfaceContainer = Color(0xFF1C1C1E),
    surfaceContainerHigh = Color(0xFF26262A),
    surfaceContainerHighest = Color(0xFF303035),
    surfaceContainerLow = Color(0xFF161618),
    surfaceContainerLowest = Color(0xFF0C0C0E),
)

/** 应用主题：默认跟随系统深/浅色，并通过 LocalHWMetrics 注入 [guiStyle] 对应的度量。 */
@Composable
fun HWTheme(
    guiStyle: GuiStyle = GuiStyle.GLASS,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The flag defaults to isSystemInDarkTheme(), so the scheme follows the system setting unless
    // a caller passes an explicit value.
    val colors = if (darkTheme) DarkColors else LightColors
    // Metrics take both the style and the dark flag, so changing either one gives a different
    // value.
    val metrics = hwMetrics(guiStyle, darkTheme)
    MaterialTheme(colorScheme = colors) {
        // Content runs inside both the color scheme and the metrics provider.
        CompositionLocalProvider(LocalHWMetrics provides metrics) { content() }
    }
}

/**
 * Each getter returns the same color in light and dark themes.
 */
val HWWarn: Color get() = Color(0xFFE08A00)
val HWDanger: Color get() = Color(0xFFD93025)
val HWSuccess: Color get() = Color(0xFF1E8E3E)
