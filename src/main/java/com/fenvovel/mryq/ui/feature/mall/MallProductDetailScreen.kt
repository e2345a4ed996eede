/*
 * Shows one product, looked up by id in MallProducts, or a centred not-found text when no product
 * has that id. With the default id 0 and the listed ids 1 to 6, the default shows not-found. The
 * lookup result decides both the body and whether the bottom action bar exists, so a missing
 * product gets neither button. The two buttons leave only through onNavigate: one to the forward
 * history route, and one to the one-click forward route carrying the product id. MallTitleBar is
 * the back-plus-title header that the one-click forward page reuses.
 */
package com.fenvovel.mryq.ui.feature.mall

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.ui.components.CommonHeader
import com.fenvovel.mryq.ui.navigation.Routes

/**
 * 商城商品详情：大图、徽章与名称；底部“转发记录”和“一键转发”。
 * An id that matches no product shows a not-found text.
 */
@Composable
fun MallProductDetailScreen(
    onBack: () -> Unit = {},
    productId: Int = 0,
    onNavigate: (String) -> Unit = {}
) {
    // firstOrNull scans the list on each recomposition and returns null when nothing matches. If
    // ids ever repeated, the first match would win.
    val product = MallProducts.firstOrNull { it.id == productId }

    Scaffold(
        containerColor = Color(0xFFF9F9F9),
        topBar = { MallTitleBar("商品详情", onBack) },
        bottomBar = {
            if (product != null) {
                // Inside this null check, product is smart-cast to non-null, so the forward
                // button's onClick can read product.id without another check.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .padding(16.dp, 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Both buttons use weight(1f), so they split the row's width equally after the
                    // 12dp gap.
                    OutlinedButton(
                        onClick = { onNavigate(Routes.mallForwardHistory()) },
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(22.dp),
                    ) { Text("转发记录", color = MallTextPrimary) }
                    Button(
                        onClick = { onNavigate(Routes.mallOneClickForward(product.id)) },
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Orange),
                    ) { Text("一键转发", color = Color.White) }
                }
            }
        }
    ) { padding ->
        if (product == null) {
            // The not-found message fills the padded content area and is centred in it.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("商品不存在", color = MallTextSecondary, fontSize = 14.sp)
            }
        } else {
            // padding(padding) comes before verticalScroll, which keeps the scrolling content
            // clear of the top and bottom bars. Content taller than the screen scrolls.
            Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                Image(
                    painter = painterResource(product.imageRes),
                    contentDescription = product.name,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    contentScale = ContentScale.Crop,
                )
                // The badge pill is drawn above the bold name, separated by the 8dp spacer.
                Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
                    Text(
                        text = product.badgeType.label(),
                        modifier = Modifier
                            .background(Orange, RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(product.name, color = MallTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** 商城页面顶部栏：返回 + 居中标题 */
@Composable
internal fun MallTitleBar(title: String, onBack: () -> Unit) {
    CommonHeader {
        // The button and the title are both aligned inside one full-width Box rather than placed
        // in a Row. The title is therefore centred on the whole bar, not on the space left after
        // the back button.
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(backIcon(), contentDescription = "返回", tint = MallTextPrimary, modifier = Modifier.size(20.dp))
            }
            Text(title, modifier = Modifier.align(Alignment.Center), color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
