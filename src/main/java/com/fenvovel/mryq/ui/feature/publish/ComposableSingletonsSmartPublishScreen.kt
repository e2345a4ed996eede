package com.fenvovel.mryq.ui.feature.publish

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.R

/**
 * Composable lambda singletons for SmartPublishScreen
 */
internal object ComposableSingletonsSmartPublishScreen {
    /**
     * lambda-1: Function3<ColumnScope, Composer, Int, Unit>
     * 头部内容：高度为 140dp 的占位 Spacer。
     */
    internal var lambda_1: @Composable ColumnScope.() -> Unit = { Spacer(modifier = Modifier.height(140.dp)) }
    /**
     * lambda-2: Function2<Composer, Int, Unit>
     * 以 R.drawable.head_bg1 显示 SmartPublishScreen，其余参数取默认值。
     */
    internal var lambda_2: @Composable () -> Unit = { SmartPublishScreen( R.drawable.head_bg1) }

}
