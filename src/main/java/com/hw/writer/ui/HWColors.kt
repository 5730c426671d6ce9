package com.hw.writer.ui

import androidx.compose.ui.graphics.Color

/**
 * Fixed, theme-independent color palette:
 *  - PAGE: page background (light / dark).
 *  - CARD: card surface (light / dark).
 *  - LINE:  hairline divider / card outline.
 *  - SUB:   secondary gray.
 */
object HWColors {
    val pageLight = Color(0xFFF2F2F7)
    val pageDark = Color(0xFF000000)
    val cardLight = Color(0xFFFFFFFF)
    val cardDark = Color(0xFF1C1C1E)
    /**
     * Colors are ARGB hex: top byte is alpha, so 0x4A gives about 29% opacity.
     */
    val lineLight = Color(0x4A3C3C43)
    val lineDark = Color(0xA6545458)
    val subLight = Color(0x993C3C43)
    val subDark = Color(0x99EBEBF5)

    // ---- 玻璃风格专属色彩 ----
    // 背景底色渐变。
    val glassTopLight = Color(0xFFECF1FB)
    val glassBottomLight = Color(0xFFDAE2F4)
    val glassTopDark = Color(0xFF0E111D)
    val glassBottomDark = Color(0xFF1B1A29)
    // 背景彩斑。
    val glassBlobLight = Color(0xFF8C6BFF)
    val glassBlobDark = Color(0xFF6B4DF2)
    // 玻璃卡片半透明底色。
    val glassCardLight = Color(0x9EFFFFFF)
    val glassCardDark = Color(0x9E242435)
    val glassBorderLight = Color(0x59FFFFFF)
    /**
     * Dark border alpha 0x1F is about 12%, against 0x59 (about 35%) in light.
     */
    val glassBorderDark = Color(0x1FFFFFFF)
    val glassBarLight = Color(0xB8FFFFFF) // 底栏浅玻璃
    val glassBarDark = Color(0xB81E1E2C)

    // 「重新识别」等文字操作的图标色。
    val textActionIcon = Color(0xFF3B5BDB)
}
