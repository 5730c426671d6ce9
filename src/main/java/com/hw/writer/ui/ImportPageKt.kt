package com.hw.writer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.hw.writer.R
import com.hw.writer.data.AppSettings

// Storage section of the import page: a title, an editable list name field
// and a hint about the due reminder.
@Composable
private fun StorageSection(settings: AppSettings, listName: String, onChangeName: (String) -> Unit) {
    HWSectionTitle(R.drawable.ic_hw_tray, "存到哪里")
    val style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
    // Glass mode tints the field with 5% onSurface instead of the page color.
    val fieldBg = if (LocalHWMetrics.current.glass) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f) else hwPageColor()
    // The field only displays listName, so the caller must store what onChangeName passes back or
    // typed text is lost on recomposition.
    BasicTextField(
        value = listName,
        onValueChange = onChangeName,
        singleLine = true,
        textStyle = style,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LocalHWMetrics.current.insetRadius))
            .background(fieldBg)
            .padding(horizontal = 14.dp, vertical = 14.dp),
    )
    // Only the minute is zero-padded, so hour 9 and minute 5 show as "9:05".
    val dueHint = if (settings.dueEnabled) {
        "写入本机清单；到期提醒 ${settings.dueHour}:${"%02d".format(settings.dueMinute)} 用通知提醒你"
    } else "写入本机清单；当前未开启到期提醒（见「设置」）"
    HWHint(dueHint)
}
