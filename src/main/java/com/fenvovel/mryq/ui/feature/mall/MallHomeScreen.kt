/*
 * Builds the mall home page from two static in-file lists: MallProducts feeds the two-column
 * product grid and MallCategories feeds the horizontal tab row, while label() turns a BadgeType
 * into its badge text. MallHomeScreen keeps one piece of state, the selected tab index, and hands
 * that same state object to every tab item. The product grid does not read that index, so it lists
 * the same products whichever tab is chosen. Every tap leaves the screen only as a route string
 * passed to onNavigate. ProductItem draws one card: a square cropped image with a badge over its
 * corner and a one-line name.
 */
package com.fenvovel.mryq.ui.feature.mall

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonHeader
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.routes.ProfileRoutes

/** 商城商品（本地展示数据） */
internal val MallProducts = listOf(
    Product(1, "正品潮牌青春", R.drawable.default_cover, BadgeType.SUPREME),
    Product(2, "原厂顶级包厂", R.drawable.default_cover, BadgeType.DIAMOND),
    Product(3, "精工潮鞋", R.drawable.default_cover, BadgeType.GOLD),
    Product(4, "优选美妆", R.drawable.default_cover, BadgeType.GOLD),
    Product(5, "居家好物", R.drawable.default_cover, BadgeType.DIAMOND),
    Product(6, "健康食品", R.drawable.default_cover, BadgeType.SUPREME),
)

/**
 * A tab's position in this list is its index in the shared selection state, so index 0, "推荐", is
 * the tab selected when the screen opens.
 */
internal val MallCategories = listOf("推荐", "潮牌", "箱包", "鞋靴", "美妆", "家居")

/** 徽章文字 */
internal fun BadgeType.label(): String = when (this) {
    // The when has no else branch, so adding a BadgeType constant will not compile until it gets a
    // label here; for example, DIAMOND yields "钻石".
    BadgeType.SUPREME -> "至尊"
    BadgeType.DIAMOND -> "钻石"
    BadgeType.GOLD -> "黄金"
}

/**
 * 商城首页：搜索入口、我的订单 / 转发记录入口、分类 Tab 与商品网格。
 * All navigation goes out as route strings through onNavigate.
 */
@Composable
fun MallHomeScreen(
    onNavigate: (String) -> Unit = {}
) {
    // remember keeps this one state object across recompositions. It is passed to each tab, so a
    // write from any tab is seen by all of them. It starts again at 0 when the screen leaves
    // composition.
    val selectedIndex = remember { mutableStateOf(0) }
    val products = MallProducts

    Scaffold(
        containerColor = Color(0xFFF9F9F9),
        topBar = {
            Column(modifier = Modifier.background(Color.White)) {
                // Title, spacer and search pill share one row. weight(1f) lets the pill take
                // whatever width the title and 12dp spacer leave.
                CommonHeader {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("商城", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(12.dp))
                        // This pill is not a text field. The whole pill is a click target that
                        // navigates to Routes.MALL_SEARCH. clip comes before background and
                        // clickable, so both the grey fill and the touch ripple stay inside the
                        // rounded shape.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .height(34.dp)
                                .clip(RoundedCornerShape(17.dp))
                                .background(Color(0xFFF2F2F2))
                                .clickable { onNavigate(Routes.MALL_SEARCH) }
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Search, contentDescription = "搜索", tint = MallTextSecondary, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("搜索商品", color = MallTextSecondary, fontSize = 14.sp)
                        }
                    }
                }
                // The two text links sit side by side. The first has 20dp end padding inside its
                // clickable area, which also serves as the gap to the second.
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                    Text(
                        "我的订单",
                        modifier = Modifier.clickable { onNavigate(ProfileRoutes.myOrders()) }.padding(end = 20.dp),
                        color = MallTextPrimary,
                        fontSize = 14.sp,
                    )
                    Text(
                        "转发记录",
                        modifier = Modifier.clickable { onNavigate(Routes.mallForwardHistory()) },
                        color = MallTextPrimary,
                        fontSize = 14.sp,
                    )
                }
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Each tab item receives its own index, the shared selection state and the
                    // full category list.
                    items(MallCategories.size) { index ->
                        CategoryTabItemContent(index, selectedIndex, MallCategories)
                    }
                }
            }
        }
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Products are keyed by id, so ids in MallProducts must stay distinct. Lazy grids
            // reject duplicate keys, and stable keys let an item keep its state if the list order
            // changes.
            items(count = products.size, key = { products[it].id }, contentType = ContentTypeByIndex({ null }, products)) { index ->
                ProductGridItemContent(products[index], onNavigate)
            }
        }
    }
}

/** 商品卡片：图片 + 徽章 + 名称 */
@Composable
internal fun ProductItem(product: Product, onClick: () -> Unit) {
    // clip runs before background and clickable, so the white card and its ripple both take the
    // 10dp rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable(onClick = onClick),
    ) {
        // Box stacks its children, so the badge text is drawn on top of the image at the top-start
        // corner.
        Box {
            Image(
                painter = painterResource(product.imageRes),
                contentDescription = product.name,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                contentScale = ContentScale.Crop,
            )
            // The first padding offsets the badge 6dp from the image edge. The background then
            // paints the orange pill, and the second padding sets the space between the pill's
            // edge and its text.
            Text(
                text = product.badgeType.label(),
                modifier = Modifier
                    .padding(6.dp)
                    .background(Orange, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
            )
        }
        // The name is held to one line and cut with an ellipsis, so long names do not make cards
        // in the same grid row differ in height.
        Text(
            text = product.name,
            modifier = Modifier.padding(10.dp),
            color = MallTextPrimary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
