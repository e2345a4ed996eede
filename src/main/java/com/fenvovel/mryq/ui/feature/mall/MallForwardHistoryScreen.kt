/*
 * Renders a forward-history page: a white top bar holding a back button, a centered title and a
 * "管理" label, over a scrolling list made of a tab selector, one row per forward record and a
 * bottom spacer. The records are built once and kept across recompositions, and each row is drawn
 * by ForwardRecordItemContent with its navigation callback set to null. Only onBack is wired to a
 * control here.
 */
package com.fenvovel.mryq.ui.feature.mall

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonHeader

/**
 * 转发记录页面
 * 
 * 布局结构：
 * 1. 顶部导航栏（返回按钮 + 标题 + 管理按钮）
 * 2. 转发列表
 */
@Composable
fun MallForwardHistoryScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    // 转发记录数据
    val records = remember {
        // Four fixed records that share the same description, cover image, time label and count;
        // only the id and title differ.
        listOf(
            ForwardRecord(1, "正品潮牌青春", "每个拼色的材质都是原版一比一定制，独家定制高密度透气码和原版材料皮革...", R.drawable.default_cover, "4秒前", 120),
            ForwardRecord(2, "原厂顶级包厂", "每个拼色的材质都是原版一比一定制，独家定制高密度透气码和原版材料皮革...", R.drawable.default_cover, "4秒前", 120),
            ForwardRecord(3, "精工潮鞋", "每个拼色的材质都是原版一比一定制，独家定制高密度透气码和原版材料皮革...", R.drawable.default_cover, "4秒前", 120),
            ForwardRecord(4, "优选美妆", "每个拼色的材质都是原版一比一定制，独家定制高密度透气码和原版材料皮革...", R.drawable.default_cover, "4秒前", 120)
        )
    }

    // Scaffold hands its content a padding equal to the top bar's size, and the list applies it so
    // its first item starts below the bar.
    Scaffold(
        containerColor = Color(0xFFF9F9F9),
        topBar = {
            Column(modifier = Modifier.background(Color.White)) {
                // 页面标题
                CommonHeader {
                    // Box lets each child take its own alignment, so the title stays centered on
                    // the full width no matter how wide the back button or the right-hand label
                    // is.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 10.dp)
                    ) {
                        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                            Icon(backIcon(), contentDescription = "返回", tint = MallTextPrimary, modifier = Modifier.size(20.dp))
                        }
                        Text("转发记录", modifier = Modifier.align(Alignment.Center), color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("管理", modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp), color = Color(0xFF666666), fontSize = 14.sp)
                    }
                }
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // Tab选项
            item {
                // The tab selector is a list item rather than part of the top bar, so it scrolls
                // away with the records instead of staying pinned.
                MallTabSelector()
            }

            // 转发列表
            items(records) { record ->
                ForwardRecordItemContent(
                    record = record,
                    onNavigate = null
                )
            }

            // 底部安全区域占位
            item {
                // The spacer adds the device's bottom inset to a fixed 62 dp so the last record
                // can scroll clear of the bottom edge; with a 24 dp inset the spacer is 86 dp
                // tall.
                Spacer(modifier = Modifier.height(bottomInset() + 62.dp))
            }
        }
    }
}
