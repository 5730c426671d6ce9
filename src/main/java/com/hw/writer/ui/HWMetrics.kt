/*
 * Groups radii, padding and container colors for one GUI style, plus a derived glass flag and
 * fixed card spacing.
 */
package com.hw.writer.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.hw.writer.core.GuiStyle

/** Visual metrics for the active GUI style. */
data class HWMetrics(
    val gui: GuiStyle,
    /** 卡片外圆角。 */
    val cardRadius: Dp,
    /** 卡片边距。 */
    val cardPadding: Dp,
    val insetRadius: Dp,
    val chipRadius: Dp,
    val cardContainer: Color,
    val cardBorder: Color,
    val barContainer: Color,
) {
    /**
     * Recomputed on each read; true only for GuiStyle.GLASS.
     */
    val glass: Boolean get() = gui == GuiStyle.GLASS
    /** 卡片之间的固定间距。 */
    val cardSpacing: Dp get() = 12.dp
}
