/*
 * Holds the paged order list for a Compose screen, filtered by an optional status. refresh
 * replaces the list with page 1 and cancels any in-flight loadMore, loadMore appends the next page
 * while hasMore is true, and setStatus swaps the filter and forces a refresh. Each job calls
 * ensureActive after its request, so a cancelled job never writes state. cancelOrder and
 * applyRefund report only through their callbacks and leave the list untouched.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.OrderListItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 我的订单 ViewModel
 */
class MyOrdersViewModel : ViewModel() {

    private val apiService = NetworkManager.create(MallApiService::class.java)

    var orders by mutableStateOf<List<OrderListItem>>(emptyList())
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    var isLoadingMore by mutableStateOf(false)
        private set

    /**
     * Starts true, so loadMore is accepted even before any refresh has run.
     */
    var hasMore by mutableStateOf(true)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /** 当前筛选的订单状态 */
    var currentStatus by mutableStateOf<String?>(null)
        private set

    /**
     * Last page loaded successfully; refresh resets it to 1, and loadMore advances it only when a
     * non-empty page arrives.
     */
    var currentPage by mutableStateOf(1)
        private set
    private val pageSize = 10
    private var refreshJob: Job? = null
    private var loadMoreJob: Job? = null

    /**
     * 切换状态筛选
     */
    fun setStatus(status: String?) {
        if (currentStatus != status) {
            currentStatus = status
            // The old job is cancelled and the flag cleared by hand, because the cancelled job
            // stops at ensureActive before it can reset isRefreshing, and refresh would otherwise
            // return early.
            refreshJob?.cancel()
            isRefreshing = false
            refresh()
        }
    }

    /**
     * 刷新订单列表
     */
    fun refresh() {
        if (isRefreshing) return
        // Cancelling loadMore keeps a page fetched for the old list or filter from being appended
        // to the new first page.
        loadMoreJob?.cancel()
        isLoadingMore = false
        refreshJob = viewModelScope.launch {
            isRefreshing = true
            error = null
            currentPage = 1

            val result = safeApiCall { apiService.getOrderList(currentStatus, 1, pageSize) }
            // Throws if the job was cancelled during the request, skipping every state write
            // below.
            ensureActive()
            when (result) {
                is NetworkResult.Success -> {
                    orders = result.data?.list ?: emptyList()
                    // A full page implies more may follow: with pageSize 10, 10 items gives true
                    // and 7 gives false.
                    hasMore = (result.data?.list?.size ?: 0) == pageSize
                }
                is NetworkResult.Error -> {
                    error = result.exception.message
                    orders = emptyList()
                    hasMore = false
                }
            }
            isRefreshing = false
        }
    }

    /**
     * 加载更多订单
     */
    fun loadMore() {
        // Ignores calls while a page is loading or after the end was reached.
        if (isLoadingMore || !hasMore) return
        loadMoreJob = viewModelScope.launch {
            isLoadingMore = true
            val nextPage = currentPage + 1

            val result = safeApiCall { apiService.getOrderList(currentStatus, nextPage, pageSize) }
            ensureActive()
            when (result) {
                is NetworkResult.Success -> {
                    val newOrders = result.data?.list ?: emptyList()
                    if (newOrders.isNotEmpty()) {
                        // Builds a new list so the state change is observed.
                        orders = orders + newOrders
                        currentPage = nextPage
                        hasMore = newOrders.size == pageSize
                    } else {
                        // An empty page ends paging, which happens when the previous page was full
                        // but was also the last one.
                        hasMore = false
                    }
                }
                is NetworkResult.Error -> {
                    // orders and currentPage stay as they were, so the next loadMore retries the
                    // same page.
                    error = result.exception.message
                }
            }
            isLoadingMore = false
        }
    }

    /**
     * 取消订单
     * 
     * @param orderId 订单ID
     * @param reason 取消原因
     */
    fun cancelOrder(orderId: String, reason: String, callback: (Boolean, String) -> Unit) {
        // The job is not stored, so refresh and setStatus do not cancel it.
        viewModelScope.launch {
            when (val result = safeApiCall { 
                apiService.cancelOrder(orderId, MallApiService.CancelOrderRequest(reason)) 
            }) {
                is NetworkResult.Success -> {
                    callback(true, "订单取消成功")
                }
                is NetworkResult.Error -> {
                    // Falls back to a fixed message when the exception has none.
                    callback(false, result.exception.message ?: "取消订单失败")
                }
            }
        }
    }

    /**
     * 申请退款
     * 
     * @param orderId 订单ID
     * @param reason 退款原因
     * @param amount 退款金额
     */
    fun applyRefund(orderId: String, reason: String, amount: Double, callback: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val result = safeApiCall { 
                apiService.applyRefund(orderId, MallApiService.ApplyRefundRequest(reason, amount)) 
            }) {
                is NetworkResult.Success -> {
                    callback(true, "申请退款成功")
                }
                is NetworkResult.Error -> {
                    callback(false, result.exception.message ?: "申请退款失败")
                }
            }
        }
    }
}
