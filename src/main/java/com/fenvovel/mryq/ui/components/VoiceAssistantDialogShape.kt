/*
 * Builds a Shape with square top corners and a bottom edge that sits curveRadius above the full
 * height. In the middle, a rounded tab drops down to the very bottom. The outline is traced
 * clockwise from the top left using straight lines and four cubic curves mirrored around the
 * horizontal centre, then returned as a generic outline.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * 语音助手对话框形状：中间底部有弧形向下凸出的特征
 *
 * 形状特征：
 * - 上方两角为直角
 * - 两侧底部留出空间，中间部分向下凸出
 */
class VoiceAssistantDialogShape(
    private val curveRadius: Float = 38f,  // 圆角半径 dp
    private val shoulder: Float = 25f  // 底部凸出边缘过渡宽度 dp
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val path = Path()

        val width = size.width
        val height = size.height
        // Both dp values are scaled to pixels by density. At density 2, the defaults of 38 and 25
        // become 76 and 50 px.
        val radius = curveRadius * density.density
        val shoulderPx = shoulder * density.density

        val centerX = width / 2

        // 从左上角开始，顺时针绘制（关于中心 x 对称）
        path.moveTo(0f, 0f)
        // 顶部边缘
        path.lineTo(width, 0f)
        // 右侧边缘
        path.lineTo(width, height - radius)
        // 底部右侧
        path.lineTo(centerX + radius + shoulderPx, height - radius)
        // 凸出部分右圆角
        path.cubicTo(
            centerX + radius + shoulderPx * 0.5f, height - radius, // 控制点1：过渡
            centerX + radius, height - radius,                     // 控制点2：拉直
            centerX + radius, height - radius * 0.5f               // 终点：右圆弧转折
        )
        // In the second half of the right curve, both control points lie on y = height, so the tab
        // meets the bottom centre horizontally. On a 360 dp wide shape at density 1, the tab spans
        // x from 117 to 243.
        path.cubicTo(
            centerX + radius, height, // 控制点1
            centerX + radius * 0.5f, height, // 控制点2：保持水平
            centerX, height // 终点：底部中心
        )
        // 凸出部分左圆角（通过底部中心 centerX 对称）
        path.cubicTo(
            centerX - radius * 0.5f, height, // 控制点1：保持水平
            centerX - radius, height, // 控制点2
            centerX - radius, height - radius * 0.5f // 终点：左圆弧转折
        )
        path.cubicTo(
            centerX - radius, height - radius, // 控制点1：左圆弧尽头
            centerX - radius - shoulderPx * 0.5f, height - radius, // 控制点2：过渡
            centerX - radius - shoulderPx, height - radius // 终点：底部左侧
        )
        // 底部左侧
        path.lineTo(0f, height - radius)
        // 闭合（到达左上角）
        path.close()

        return Outline.Generic(path)
    }
}
