package com.hw.writer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import com.hw.writer.R

// Dashed drop zone that lays its content out in a centered column.
@Composable
private fun HWDropZone(content: @Composable ColumnScope.() -> Unit) {
    val m = LocalHWMetrics.current
    val shape = RoundedCornerShape(m.insetRadius)
    val dash = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f)
    // Glass mode uses a faint onSurface tint in place of the page color.
    val bg = if (m.glass) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f) else hwPageColor()
    Column(
        Modifier
            .fillMaxWidth()
            .height(170.dp)
            .clip(shape)
            .background(bg, shape)
            .drawBehind {
                // Sizes are raw pixels, not dp: a 3px stroke with 16px dashes and 14px gaps.
                val stroke = Stroke(
                    width = 3f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 14f)),
                )
                // The rectangle is drawn at full bounds after the clip, so the half of the stroke
                // outside the edge is cut off. Its corner radius is m.insetRadius converted to
                // pixels, which keeps the dashes on the clipped outline.
                drawRoundRect(
                    color = dash,
                    cornerRadius = CornerRadius(m.insetRadius.toPx()),
                    style = stroke,
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

// Circular toggle: filled with the primary color and showing a check icon when selected.
@Composable
fun HWCircleCheck(checked: Boolean, onToggle: (Boolean) -> Unit) {
    // The clip comes before clickable, so the ripple stays inside the circle. The toggle keeps no
    // state; it reports the negated value and the caller must pass it back as checked.
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (checked) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
            .border(
                1.5.dp,
                if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                CircleShape,
            )
            .clickable { onToggle(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            // The icon, and so its description, exists only while checked.
            Icon(
                ImageVector.vectorResource(R.drawable.ic_hw_check),
                contentDescription = "已选中",
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
    }
}
