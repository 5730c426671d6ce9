/*
 * Defines the shared look of the screens as composable building blocks: page backdrop, titles,
 * cards, inset areas, chips, buttons, control bar, divider, progress bar, rows, pills and text
 * fields. Four preset HWMetrics objects cover the FLAT/GLASS styles in light and dark. hwMetrics
 * picks one, and LocalHWMetrics carries it through the composition. Every component reads
 * LocalHWMetrics.current at composition time and derives radius, padding, fill and stroke from it.
 * Some colours instead come from isSystemInDarkTheme or MaterialTheme.colorScheme, so those follow
 * the system theme and the Material theme rather than the metrics.
 */
package com.hw.writer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hw.writer.core.GuiStyle

// HW 设计系统：底色、卡片、内凹区、柔和胶囊、分隔线。
// 支持两套风格：
//   FLAT  —— 不透明卡片、实心控制条
//   GLASS —— 渐变背景、半透明卡片、悬浮胶囊控制条
// 所有界面通过 HW* 组件取色/取圆角，切换风格只改 [hwMetrics]。

private val FlatMetrics = HWMetrics(
    GuiStyle.FLAT,
    14.dp,
    14.dp,
    9.dp,
    10.dp,
    HWColors.cardLight,
    HWColors.lineLight,
    HWColors.cardLight,
)
/**
 * Dark variants are copies of the light preset, so they keep its style and dimensions and change
 * only the three colour fields.
 */
private val FlatMetricsDark = FlatMetrics.copy(
    cardContainer = HWColors.cardDark,
    cardBorder = HWColors.lineDark,
    barContainer = HWColors.cardDark,
)

private val GlassMetrics = HWMetrics(
    GuiStyle.GLASS,
    22.dp,
    17.dp,
    12.dp,
    16.dp,
    HWColors.glassCardLight,
    HWColors.glassBorderLight,
    HWColors.glassBarLight,
)
/**
 * GLASS dark keeps GlassMetrics' dimensions and swaps only the card, border and bar colours, the
 * same way as the FLAT pair.
 */
private val GlassMetricsDark = GlassMetrics.copy(
    cardContainer = HWColors.glassCardDark,
    cardBorder = HWColors.glassBorderDark,
    barContainer = HWColors.glassBarDark,
)

/**
 * Static composition local whose default is the light FLAT preset, so a component composed without
 * a provided value renders as light FLAT.
 */
val LocalHWMetrics = staticCompositionLocalOf { FlatMetrics }

/**
 * Branch order matters: the GLASS-and-dark case must be tested before plain GLASS. For example,
 * (GLASS, true) gives GlassMetricsDark, (FLAT, true) gives FlatMetricsDark, and (FLAT, false)
 * falls to FlatMetrics.
 */
fun hwMetrics(gui: GuiStyle, dark: Boolean): HWMetrics = when {
    gui == GuiStyle.GLASS && dark -> GlassMetricsDark
    gui == GuiStyle.GLASS -> GlassMetrics
    dark -> FlatMetricsDark
    else -> FlatMetrics
}

@Composable
fun hwPageColor(): Color = if (isSystemInDarkTheme()) HWColors.pageDark else HWColors.pageLight

@Composable
fun hwSubColor(): Color = if (isSystemInDarkTheme()) HWColors.subDark else HWColors.subLight

// Flat：实心页面底。
@Composable
fun HWBackdrop() {
    // Dark mode here comes from the system setting, not from the metrics, so the gradient colours
    // follow the device theme.
    val m = LocalHWMetrics.current
    val dark = isSystemInDarkTheme()
    val primary = MaterialTheme.colorScheme.primary
    // FLAT draws one solid page colour and returns early, so the canvas below runs only for GLASS.
    if (!m.glass) {
        Box(Modifier.fillMaxSize().background(hwPageColor()))
        return
    }
    // Glass：渐变底 + 两团柔光斑块。
    val top = if (dark) HWColors.glassTopDark else HWColors.glassTopLight
    val bot = if (dark) HWColors.glassBottomDark else HWColors.glassBottomLight
    val blob = if (dark) HWColors.glassBlobDark else HWColors.glassBlobLight
    // Draw order is the layering order: the vertical gradient fills everything first, then each
    // translucent radial blob is painted on top of it.
    Canvas(Modifier.fillMaxSize()) {
        drawRect(Brush.verticalGradient(listOf(top, bot)))
        // Primary-tinted glow near the top left. On a 400×800 px canvas its centre is (64, 80) and
        // its radius is 320 px, fading to transparent.
        drawRect(
            Brush.radialGradient(
                listOf(primary.copy(alpha = 0.26f), Color.Transparent),
                center = Offset(size.width * 0.16f, size.height * 0.10f),
                radius = size.width * 0.8f,
            ),
        )
        // Second glow near the bottom right. On the same 400×800 canvas its centre is (360, 624)
        // and its radius is 296 px.
        drawRect(
            Brush.radialGradient(
                listOf(blob.copy(alpha = 0.24f), Color.Transparent),
                center = Offset(size.width * 0.9f, size.height * 0.78f),
                radius = size.width * 0.74f,
            ),
        )
    }
}

// 页面大标题：粗体 + 可选副标题。
@Composable
fun HWPageTitle(title: String, subtitle: String? = null) {
    // The 2 dp spacer is added only with a subtitle, so a title without one has no trailing gap
    // beyond the 12 dp bottom padding.
    Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 12.dp)) {
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        if (subtitle != null) {
            Spacer(Modifier.height(2.dp))
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = hwSubColor())
        }
    }
}

// 小标题：主色图标 + 半粗文字。
@Composable
fun HWSectionTitle(iconRes: Int, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Icon(painterResource(iconRes), null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

// 资源图标：固定 dp 尺寸 + 着色。
@Composable
fun HWIcon(resId: Int, sizeDp: Int, tint: Color) {
    Icon(painterResource(resId), null, Modifier.size(sizeDp.dp), tint = tint)
}

// 次要引导文字。
@Composable
fun HWHint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = hwSubColor())
}

// 分组卡片容器：圆角底色 + 0.5dp 边线，圆角/内边距/间距取自当前风格。
@Composable
fun HWCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Radius, padding, spacing and colours all come from the current metrics, so the same card
    // changes shape when the provided style changes.
    val m = LocalHWMetrics.current
    // Modifier order matters: clip and background use one rounded shape, the border is drawn on
    // that edge, and padding comes last so content sits inside the border. verticalArrangement
    // spaces the children by cardSpacing.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(m.cardRadius))
            .background(m.cardContainer, RoundedCornerShape(m.cardRadius))
            .border(0.5.dp, m.cardBorder, RoundedCornerShape(m.cardRadius))
            .padding(m.cardPadding),
        verticalArrangement = Arrangement.spacedBy(m.cardSpacing),
        content = content,
    )
}

// 内凹实体区：Flat=页面底色；Glass=极淡描边的半透明区以凸显层级。
@Composable
fun HWInset(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val m = LocalHWMetrics.current
    // For GLASS, fill and stroke are faint onSurface overlays, 5% and 8% alpha. FLAT uses the page
    // colour with a transparent stroke, so the 0.5 dp border is invisible there.
    val bg = if (m.glass) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f) else hwPageColor()
    val stroke = if (m.glass) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f) else Color.Transparent
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(m.insetRadius))
            .background(bg, RoundedCornerShape(m.insetRadius))
            .border(0.5.dp, stroke, RoundedCornerShape(m.insetRadius)),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

// 柔和胶囊按钮。
// tinted=true：主色浅色底+主色字。
// tinted=false：灰阶底、次要动作。
@Composable
fun HWSoftChip(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tinted: Boolean = true,
    leadingIcon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val m = LocalHWMetrics.current
    // The accent colours both icon and text when enabled. When disabled, both switch to the
    // subdued sub colour instead.
    val accent = if (tinted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    // 底色按 可用/着色/风格 取不同透明度的叠色。
    val bg = when {
        // The first matching branch wins, so disabled overrides tinting. Examples: enabled, tinted
        // GLASS gives primary at 16%; enabled, untinted FLAT gives onSurface at 8%.
        !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
        tinted && m.glass -> MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
        tinted -> MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
        m.glass -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
        else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    }
    // Only GLASS gets a visible 10% outline; FLAT keeps the border transparent.
    val stroke = if (m.glass) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f) else Color.Transparent
    // clickable sits after clip and background, so the touch ripple stays inside the rounded
    // shape. Padding follows it, so the padded area is also clickable.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(m.chipRadius))
            .background(bg, RoundedCornerShape(m.chipRadius))
            .border(0.5.dp, stroke, RoundedCornerShape(m.chipRadius))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            Icon(
                leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (enabled) accent else hwSubColor(),
            )
        }
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Medium,
            color = if (enabled) accent else hwSubColor(),
        )
    }
}

// 主按钮：实心主色、白字居中。
// Flat=12dp 圆角；Glass=大圆角 + 半透明填充 + 白色描边高光。
@Composable
fun HWPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val m = LocalHWMetrics.current
    val primary = MaterialTheme.colorScheme.primary
    // GLASS uses a 26 dp radius against FLAT's 12 dp. Vertical padding also differs, 14 dp against
    // 13 dp.
    val radius = if (m.glass) 26.dp else 12.dp
    // A disabled button always gets a 12% onSurface fill whatever the style. An enabled GLASS
    // button uses primary at 88% so some backdrop shows through.
    val bg = when {
        !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
        m.glass -> primary.copy(alpha = 0.88f)
        else -> primary
    }
    // White text assumes an opaque-enough primary fill; disabled text uses the sub colour instead.
    val fg = if (enabled) Color.White else hwSubColor()
    // The border is added through then() only for enabled GLASS buttons, so disabled and FLAT
    // buttons have no outline.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius))
            .background(bg, RoundedCornerShape(radius))
            // Glass：白色半透明描边高光
            .then(
                if (m.glass && enabled) Modifier.border(0.5.dp, Color.White.copy(alpha = 0.45f), RoundedCornerShape(radius))
                else Modifier,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = if (m.glass) 14.dp else 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = fg, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
    }
}

// 控制条。
// Flat：实心直角外壳。
// Glass：悬浮的半透明胶囊 —— 圆角 + 0.5dp 描边。
@Composable
fun HWControlBar(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val m = LocalHWMetrics.current
    // A 0 dp radius gives FLAT a square-edged bar; GLASS gets a 26 dp capsule.
    val shape = RoundedCornerShape(if (m.glass) 26.dp else 0.dp)
    // For GLASS the outer padding comes before clip, so the margin sits outside the capsule and
    // the page shows around it. The inner 14/10 dp padding always applies inside the shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            // 悬浮玻璃条与边缘留出呼吸空间
            .then(if (m.glass) Modifier.padding(horizontal = 12.dp, vertical = 6.dp) else Modifier)
            .clip(shape)
            .background(m.barContainer, shape)
            .then(
                // 仅 Glass 有 0.5dp 边缘描边
                if (m.glass) Modifier.border(0.5.dp, m.cardBorder, shape) else Modifier,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

// 0.5dp 分隔线，明暗模式取不同线色。
@Composable
fun HWDivider(modifier: Modifier = Modifier) {
    val dark = isSystemInDarkTheme()
    // The line colour is chosen from the system dark flag, not from the current metrics.
    Box(modifier.fillMaxWidth().height(0.5.dp).background(if (dark) HWColors.lineDark else HWColors.lineLight))
}

// 胶囊形进度条。
// progress 限制在 0..1 之间；填充宽度按比例跟随。
@Composable
fun HWProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // Out-of-range input is clamped: 1.4 draws a full bar, and -0.2 becomes 0.
    val p = progress.coerceIn(0f, 1f)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f), RoundedCornerShape(50)),
    ) {
        // At 0 the fill box is skipped entirely, leaving only the 10% track.
        if (p > 0f) {
            // fillMaxWidth(p) sizes the fill as a fraction of the track, so 0.3 fills 30% of the
            // width. RoundedCornerShape(50) means 50 percent, which rounds both ends into a
            // capsule.
            Box(
                Modifier
                    .fillMaxWidth(p)
                    .height(6.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(50)),
            )
        }
    }
}

// 键值行：左侧标题/副标题，右侧任意尾部内容。
@Composable
fun HWRow(title: String, subtitle: String? = null, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column is measured after the trailing content, so trailing keeps its
        // natural width and the title and subtitle take the remaining space, wrapping if needed.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = hwSubColor())
        }
        Spacer(Modifier.width(12.dp))
        trailing()
    }
}

// 可点选的圆角胶囊：选中 = 主色浅底+主色字，未选 = 灰底。
@Composable
fun HWSelectablePill(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val m = LocalHWMetrics.current
    val shape = RoundedCornerShape(m.chipRadius)
    val primary = MaterialTheme.colorScheme.primary
    // Selected pills are tinted by primary, at 20% for GLASS and 14% for FLAT. Unselected pills
    // use a 5% overlay for GLASS and the page colour for FLAT.
    val bg = when {
        selected -> primary.copy(alpha = if (m.glass) 0.20f else 0.14f)
        m.glass -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
        else -> hwPageColor()
    }
    // A selected pill is outlined in 35% primary in both styles, and an unselected GLASS pill gets
    // a faint 8% outline. FLAT's unselected outline is transparent.
    val stroke = when {
        selected -> primary.copy(alpha = 0.35f)
        m.glass -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        else -> Color.Transparent
    }
    // Unlike HWSoftChip, this pill has no enabled flag, so it is always clickable.
    Box(
        modifier = modifier
            .clip(shape)
            .background(bg, shape)
            .border(0.5.dp, stroke, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) primary else MaterialTheme.colorScheme.onSurface,
        )
    }
}

// 统一输入框：可选标签 + 内凹区包裹的输入框，空值时显示占位文字。
@Composable
fun HWTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    Column(modifier) {
        // The label and its 5 dp gap appear only when a label is given; otherwise the inset starts
        // at the top of the column.
        if (label != null) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = hwSubColor())
            Spacer(Modifier.height(5.dp))
        }
        val textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
        // The decoration box wraps the editable area in HWInset, so the field takes the inset's
        // radius and fill from the current style.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            singleLine = singleLine,
            minLines = minLines,
            keyboardOptions = keyboardOptions,
            decorationBox = { inner ->
                HWInset {
                    Box(Modifier.padding(horizontal = 12.dp, vertical = 11.dp), contentAlignment = Alignment.TopStart) {
                        // The placeholder is shown only while the value is empty. It is composed
                        // before inner(), so the cursor and typed text layer above it in the same
                        // box.
                        if (value.isEmpty() && placeholder != null) {
                            Text(placeholder, style = MaterialTheme.typography.bodyLarge, color = hwSubColor())
                        }
                        // The decoration box must call inner exactly once; it is the actual
                        // editable text and cursor.
                        inner()
                    }
                }
            },
        )
    }
}
