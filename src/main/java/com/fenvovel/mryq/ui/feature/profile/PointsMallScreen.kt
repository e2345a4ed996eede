package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.fenvovel.mryq.api.points.PointsApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.WenbanEmptyState

/**
 * 积分商城：顶部显示可用积分（points/points），下方两列商品。
 * 后端没有积分商品接口，商品列表为空时显示空状态。
 */
@Composable
fun PointsMallScreen(onBack: () -> Unit = {}) {
    val pointsApi = remember { NetworkManager.create(PointsApiService::class.java) }
    val points = remember { mutableStateOf<Int?>(null) }
    val products = remember { emptyList<MallProduct>() }

    LaunchedEffect(Unit) {
        val result = safeApiCall { pointsApi.getPoints() }
        if (result is NetworkResult.Success) {
            points.value = result.data?.points
        }
    }

    Scaffold(
        topBar = {
            CommonNavBar(
                title = "积分商城",
                onBack = onBack
            )
        },
        containerColor = Color(0xFFF5F5F5)
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "我的积分", color = Color(0xFF333333), fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = points.value?.toString() ?: "--",
                        color = Color(0xFFFF6D3B),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            if (products.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    WenbanEmptyState(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 60.dp),
                        message = "暂无可兑换商品",
                        offsetY = 0.dp
                    )
                }
            } else {
                items(products, key = { it.id }) { product ->
                    PointsProductCard(product)
                }
            }
        }
    }
}

@Composable
private fun PointsProductCard(product: MallProduct) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
    ) {
        Image(
            painter = painterResource(id = product.imageRes),
            contentDescription = product.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.padding(10.dp)) {
            Text(
                text = product.name,
                color = Color(0xFF222222),
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "${product.price} 积分",
                color = Color(0xFFFF6D3B),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
