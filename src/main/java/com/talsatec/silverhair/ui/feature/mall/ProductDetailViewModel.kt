/*
 * Loads one product's detail and a first page of ten products as recommendations, exposing both as
 * Compose state that the screen observes. Each load call runs the two requests one after the other
 * in a single coroutine, and a failed detail request still goes on to fetch recommendations.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.ProductItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.launch

class ProductDetailViewModel : ViewModel() {
    private val apiService = NetworkManager.create(MallApiService::class.java)

    var product: ProductItem? by mutableStateOf(null)
        private set

    var recommendedProducts: List<ProductItem> by mutableStateOf(emptyList())
        private set

    var isLoading: Boolean by mutableStateOf(false)
        private set

    var error: String? by mutableStateOf(null)
        private set

    /**
     * 获取商品详情
     */
    fun load(productId: String) {
        // A blank id returns at once, so the product, error and loading state from before stay as
        // they were.
        if (productId.isBlank()) return

        viewModelScope.launch {
            isLoading = true
            error = null
            val response = safeApiCall {
                apiService.getProductDetail(productId)
            }
            when (response) {
                is NetworkResult.Success -> {
                    product = response.data
                }
                is NetworkResult.Error -> {
                    // If the exception has no message, error stays null even though the request
                    // failed.
                    error = response.exception.message
                }
            }

            // 获取推荐商品（分页查询列表作为推荐）
            val recResponse = safeApiCall {
                // The recommendations do not depend on productId: every call asks for page 1 with
                // a limit of 10.
                apiService.getProductList(page = 1, limit = 10)
            }
            when (recResponse) {
                is NetworkResult.Success -> {
                    // A missing list in the response is stored as an empty list, so the field is
                    // never null.
                    recommendedProducts = recResponse.data.list ?: emptyList()
                }
                is NetworkResult.Error -> {
                    // 推荐商品加载失败不影响主页面
                }
            }

            // Loading is cleared only after both requests have finished, whichever way each of
            // them ended.
            isLoading = false
        }
    }
}
