/*
 * Draws a phone-shaped frame, scaled to fit and centred in the canvas, and lets the caller draw
 * screen content inside it. The drawing order is fixed: background fill, then caller content
 * clipped to the rounded frame, then the outline, so content never covers the border.
 */
package dev.local.sunwindowdemo.core.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * 共用的手機螢幕預覽外框：剪裁 + 底色 + 邊框，內容由呼叫端用 DrawScope 繪製。
 * content 收到 (DrawScope, scale, origin)，可用 scale 把螢幕座標換成外框座標。
 */
@Composable
fun PhonePreview(
    width: Int,
    height: Int,
    modifier: Modifier = Modifier,
    content: DrawScope.(scale: Float, origin: Offset) -> Unit
) {
    val bg = MaterialTheme.colorScheme.surfaceContainerHighest
    val line = MaterialTheme.colorScheme.outline

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .padding(20.dp)
            .then(modifier)
    ) {
        // With a zero or negative size nothing is drawn, not even the frame.
        if (width <= 0 || height <= 0) return@Canvas

        // The smaller ratio makes the whole screen fit: a 300x200 px canvas and a 1080x2400 screen
        // give min(0.278, 0.083) = 0.083, so the frame is 90x200 at left 105, top 0.
        val scale = min(size.width / width, size.height / height)
        val phoneW = width * scale
        val phoneH = height * scale
        val left = (size.width - phoneW) / 2f
        val top = (size.height - phoneH) / 2f
        val corner = CornerRadius(12.dp.toPx())

        val path = Path().apply {
            addRoundRect(RoundRect(left, top, left + phoneW, top + phoneH, corner))
        }

        drawRoundRect(bg, Offset(left, top), Size(phoneW, phoneH), corner)
        // Content must add origin to its scaled coordinates to land inside the frame.
        clipPath(path, clipOp = ClipOp.Intersect) { content(scale, Offset(left, top)) }
        drawRoundRect(line, Offset(left, top), Size(phoneW, phoneH), corner, style = Stroke(1.dp.toPx()))
    }
}
