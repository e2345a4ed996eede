/*
 * Holds composable content lambdas that are created once and shared, so every caller reuses the
 * same instances across recompositions. Each RowScope lambda draws a single 15sp Text label,
 * except lambda1, which draws nothing.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object ComposableSingletonsPublishActivityScreenKt {

    /**
     * Empty content: any slot filled with this lambda renders no label.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = { }

    internal val lambda2: @Composable RowScope.() -> Unit = {
        Text("确定", color = Color.White, fontSize = 15.sp)
    }

    internal val lambda3: @Composable RowScope.() -> Unit = {
        Text("使用自定义类型", color = Color.White, fontSize = 15.sp)
    }

    /**
     * Unlike lambda2 and lambda3, this sets no colour, so the Text takes the surrounding content
     * colour.
     */
    internal val lambda4: @Composable RowScope.() -> Unit = {
        Text("重选", fontSize = 15.sp)
    }

    internal val lambda5: @Composable RowScope.() -> Unit = {
        Text("确定", color = Color.White, fontSize = 15.sp)
    }

    internal val lambda6: @Composable RowScope.() -> Unit = {
        Text("重选", fontSize = 15.sp)
    }

    internal val lambda7: @Composable RowScope.() -> Unit = {
        Text("确定", color = Color.White, fontSize = 15.sp)
    }

    /**
     * Renders PublishActivityScreen with a no-op callback as its only argument.
     */
    internal val lambda8: @Composable () -> Unit = {
        PublishActivityScreen({ })
    }
}
