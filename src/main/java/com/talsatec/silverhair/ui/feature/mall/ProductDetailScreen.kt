/*
 * Shows one product. A LaunchedEffect calls viewModel.load for the id, and the screen then chooses
 * between a spinner, an error with retry, or a LazyColumn of cover, info and recommendation items,
 * based on the view model's product, isLoading and error. The bottom buy bar appears only after a
 * product has loaded, and it opens the pending-payment route with the type "product".
 */
package com.talsatec.silverhair.ui.feature.mall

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes

/**
 * 商品详情：封面、价格与名称、推荐商品；底部“立即购买”进入待支付页。
 */
@Composable
fun ProductDetailScreen(
    productId: String,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    viewModel: ProductDetailViewModel = viewModel()
) {
    // Reloads only when productId changes. Unlike the order screen, a blank id is still passed to
    // load.
    LaunchedEffect(productId) {
        viewModel.load(productId)
    }
    val product = viewModel.product

    Scaffold(
        topBar = { CommonNavBar("商品详情", onBack) },
        bottomBar = {
            if (product != null) {
                // Mounted only with a loaded product, so product.id is non-null inside the click
                // handler.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .padding(16.dp, 10.dp),
                ) {
                    Button(
                        onClick = { onNavigate(InterestRoutes.pendingPayment(product.id, "product")) },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF7E00)),
                    ) {
                        Text(text = "立即购买", color = Color.White, fontSize = 16.sp)
                    }
                }
            }
        },
        containerColor = Color(0xFFF7F8FA),
    ) { padding ->
        when {
            // The spinner appears only before any product exists, so a reload keeps the current
            // content on screen.
            viewModel.isLoading && product == null -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFFFF7E00))
                }
            }
            product == null -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Shows the view model's error text, or a generic not-found message when there
                    // is none.
                    Text(text = viewModel.error ?: "商品不存在", color = Color(0xFF999999), fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    // Retry repeats the same load call the LaunchedEffect makes.
                    Button(
                        onClick = { viewModel.load(productId) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF7E00)),
                    ) { Text("重试") }
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(bottom = 16.dp),
                ) {
                    item { ProductCoverItem(product)(this) }
                    item { ProductInfoItem(product)(this) }
                    // The product being viewed is removed from its own recommendations. The filter
                    // runs again on every recomposition of this item.
                    item { RecommendedProductsItem(viewModel.recommendedProducts.filter { it.id != product.id }, onNavigate)(this) }
                }
            }
        }
    }
}
