/*
 * Lets the user type a query and narrows the local MallHotSearches list to entries whose title or
 * subtitle contains that text. The matches appear in a two-column grid of HotSearchCell rows. The
 * only state is the query string; results is recomputed from it on every recomposition, so nothing
 * else needs updating when the text changes. A blank query shows the whole list, and a query that
 * matches nothing shows a not-found line above an empty grid. The cells have no click handling,
 * and the screen's only exit is onBack.
 */
package com.fenvovel.mryq.ui.feature.mall

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonHeader

/** 热门搜索（本地展示数据） */
internal val MallHotSearches = listOf(
    MallHotSearch(1, "正品潮牌青春", "潮流新品", R.drawable.default_cover),
    MallHotSearch(2, "原厂顶级包厂", "原版材料", R.drawable.default_cover),
    MallHotSearch(3, "精工潮鞋", "透气舒适", R.drawable.default_cover),
    MallHotSearch(4, "优选美妆", "品质好物", R.drawable.default_cover),
)

/**
 * 商城搜索：搜索框 + 热门搜索网格；输入的文字在热门搜索中过滤。
 */
@Composable
fun MallSearchScreen(
    onBack: () -> Unit = {}
) {
    // The query lives only in this composition and starts empty each time the screen is opened.
    var query by remember { mutableStateOf("") }
    // A blank query skips filtering. Otherwise the trimmed text is matched case-sensitively as a
    // substring of title or subtitle. For example, " 潮 " trims to "潮", which matches entry 1
    // (title and subtitle) and entry 3 (title), giving two results.
    val results = if (query.isBlank()) MallHotSearches
    else MallHotSearches.filter { it.title.contains(query.trim()) || it.subtitle.contains(query.trim()) }

    Scaffold(
        containerColor = Color.White,
        topBar = {
            CommonHeader {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(backIcon(), contentDescription = "返回", tint = MallTextPrimary, modifier = Modifier.size(20.dp))
                    }
                    // The pill Box holds both the placeholder and the text field at start
                    // alignment, so the placeholder text sits where typed text will appear.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(34.dp)
                            .clip(RoundedCornerShape(17.dp))
                            .background(Color(0xFFF2F2F2))
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder is shown only while the query is empty. A query of
                        // spaces hides the placeholder, even though the blank check above still
                        // lists every entry.
                        if (query.isEmpty()) Text("搜索商品", color = MallTextSecondary, fontSize = 14.sp)
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            textStyle = TextStyle(color = MallTextPrimary, fontSize = 14.sp),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // The trailing 12dp spacer keeps the pill off the bar's right edge, since
                    // there is no button on that side.
                    Spacer(modifier = Modifier.width(12.dp))
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Text(
                text = "热门搜索",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MallTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The not-found line appears in addition to the grid, which is still composed but with
            // zero items.
            if (results.isEmpty()) {
                Text(
                    text = "没有找到相关商品",
                    modifier = Modifier.padding(16.dp),
                    color = MallTextSecondary,
                    fontSize = 14.sp,
                )
            }
            // Only horizontal content padding is set, so the first row starts directly under the
            // "热门搜索" heading.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This items overload takes the list itself and passes each MallHotSearch to the
                // cell lambda.
                items(results) { item ->
                    HotSearchCell(item)
                }
            }
        }
    }
}

/** 热门搜索格：排名、缩略图、标题与副标题 */
@Composable
internal fun HotSearchCell(item: MallHotSearch) {
    // The row shows the rank, a 44dp cropped thumbnail, and the title with the subtitle stacked
    // one above the other, each clipped to one line.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Ranks 1 to 3 are drawn in Orange and any higher rank in MallTextSecondary, so entry 4 is
        // grey.
        Text(
            text = item.rank.toString(),
            color = if (item.rank <= 3) Orange else MallTextSecondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Image(
            painter = painterResource(item.imageRes),
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column {
            Text(item.title, color = MallTextPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.subtitle, color = MallTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The compiled calling form of [HotSearchCell], used by [HotSearchGridItem]. */
@JvmName("HotSearchCellCompiled")
internal fun HotSearchCell(item: MallHotSearch, composer: Composer, changed: Int) {
    @Suppress("UNCHECKED_CAST")
    (HotSearchCellLambda as (MallHotSearch, Composer, Int) -> Unit)(item, composer, changed)
}

private val HotSearchCellLambda: @Composable (MallHotSearch) -> Unit = { HotSearchCell(it) }
