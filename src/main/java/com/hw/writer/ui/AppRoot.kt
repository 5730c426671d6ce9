/*
 * Hosts the app's top-level Compose screen, choosing a theme and showing one of three pages under
 * a bottom tab bar. The settings, task store and history store are created once here and handed to
 * the pages, so all pages share the same instances. The current section lives in one state
 * variable: the bottom bar reads it, its tabs write it through the `onSelect` callback, and the
 * settings page writes it back to import through its trailing callback. The bar's layout depends
 * on `m.glass` from `LocalHWMetrics`: it is either a floating capsule or a flat bar with a
 * divider.
 */
package com.hw.writer.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hw.writer.R
import com.hw.writer.core.GuiStyle
import com.hw.writer.data.AppSettings
import com.hw.writer.data.HistoryStore
import com.hw.writer.data.TaskStore

/**
 * `sharedImage` defaults to a locally remembered state, so a caller can pass its own state to push
 * an incoming image URI into `ImportPage`.
 */
@Composable
fun HWApp(
    sharedImage: MutableState<Uri?> = remember { mutableStateOf(null) },
    startSection: HWSection? = null,
    startGui: String? = null,
) {
    val context = LocalContext.current
    // These `remember` calls have no keys, so each object is built on the first composition and
    // reused on every recomposition.
    val settings = remember { AppSettings(context) }
    val store = remember { TaskStore(context.filesDir) }
    val history = remember { HistoryStore(context.filesDir) }
    // 初始页：外部指定优先，否则为导入页
    var section by remember {
        // `startSection` is read only when this state is first created, so a later change to the
        // argument does not move the user to another page.
        mutableStateOf(startSection ?: HWSection.IMPORT)
    }
    // 外部传入的 gui 名（忽略大小写）优先于设置中的样式
    val launchedGui = remember(startGui) {
        // Matches enum names ignoring case. A null argument or a name with no matching entry gives
        // null, and the theme then falls back to `settings.style`.
        startGui?.let { s -> GuiStyle.entries.firstOrNull { it.name.equals(s, ignoreCase = true) } }
    }
    HWTheme(launchedGui ?: settings.style) {
        Box(Modifier.fillMaxSize()) {
            // The backdrop is drawn before the transparent `Scaffold`, so it shows through behind
            // the pages and the bar.
            HWBackdrop()
            Scaffold(
                containerColor = Color.Transparent,
                bottomBar = { HWBottomBar(section) { section = it } },
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    // Only the selected page is in the composition, so switching tabs drops any
                    // state the other pages keep with `remember`.
                    when (section) {
                        HWSection.IMPORT -> ImportPage(settings, store, history, sharedImage)
                        HWSection.LISTS -> ListsPage(settings, store)
                        HWSection.SETTINGS -> SettingsPage(settings, history, store) {
                            section = HWSection.IMPORT
                        }
                    }
                }
            }
        }
    }
}

/**
 * 灵动胶囊底栏：3 等分 tab 均匀铺满手机屏宽。
 * 选中 tab 图标容器主色浅底 + 粗体标签；未选中灰色。
 */
@Composable
private fun HWBottomBar(current: HWSection, onSelect: (HWSection) -> Unit) {
    // 玻璃风格：悬浮胶囊；否则贴底平铺并加分隔线
    val m = LocalHWMetrics.current
    val shape = RoundedCornerShape(26.dp)
    // In glass mode the system-bar inset sits outside the capsule, so the capsule floats above the
    // navigation bar. In the other mode the background is applied before the inset and extends
    // under the navigation bar.
    if (m.glass) {
        Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().clip(shape).background(m.barContainer, shape)
                    .border(0.5.dp, m.cardBorder, shape)
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) { HWSection.entries.forEach { s -> HWTabItem(s, s == current, Modifier.weight(1f), onSelect) } }
        }
    } else {
        Column(Modifier.fillMaxWidth().background(m.barContainer)) {
            HWDivider()
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 6.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) { HWSection.entries.forEach { s -> HWTabItem(s, s == current, Modifier.weight(1f), onSelect) } }
        }
    }
}

@Composable
private fun HWTabItem(
    section: HWSection,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onSelect: (HWSection) -> Unit,
) {
    val primary = MaterialTheme.colorScheme.primary
    // The same tint colours both the icon and the label, so the selected tab changes colour as one
    // unit.
    val tint = if (selected) primary else hwSubColor()
    // 选中态：图标容器主色浅底 + 粗体标签；未选中为次要色
    val iconShape = RoundedCornerShape(12.dp)
    // `clip` comes before `clickable`, so the press ripple is cut to the rounded shape. `padding`
    // comes after it, so the padded area also takes touches.
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).clickable { onSelect(section) }.padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Box(
            Modifier.clip(iconShape)
                .then(if (selected) Modifier.background(primary.copy(alpha = 0.14f), iconShape) else Modifier)
                .padding(horizontal = 16.dp, vertical = 3.dp),
        ) {
            Icon(
                painter = sectionPainter(section),
                contentDescription = section.label,
                tint = tint,
                modifier = Modifier.size(20.dp),
            )
        }
        Text(
            section.label,
            style = MaterialTheme.typography.labelMedium,
            color = tint,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

// 各 tab 对应的底栏图标
@Composable
private fun sectionPainter(section: HWSection): Painter = when (section) {
    HWSection.IMPORT -> painterResource(R.drawable.ic_hw_tray)
    HWSection.LISTS -> painterResource(R.drawable.ic_hw_listrect)
    HWSection.SETTINGS -> painterResource(R.drawable.ic_hw_gear)
}
