/*
 * Supplies the wallet screen's loading spinner and empty-state view, plus a loader that fills
 * state owned by the caller. loadWallet runs two requests in order inside the given scope. It
 * first fetches the balance from the user info, then fetches the payment records. It groups the
 * records into month sections and writes them, with default expansion flags, into the passed
 * holders.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 钱包记录首次加载中 */
@Composable
internal fun WalletLoadingPlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 80.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = Color(0xFFFF6D3B),
            strokeWidth = 2.dp
        )
    }
}

/** 没有任何支付记录 */
@Composable
internal fun WalletEmptyPlaceholder() {
    WenbanEmptyState(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        message = "暂无收支记录",
        offsetY = 0.dp
    )
}

/**
 * 加载钱包：先取用户信息里的余额，再取第一页支付记录并按月分组。
 * 正在加载时再次调用不做任何事；余额请求失败时保留原余额。
 */
internal fun loadWallet(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    userApi: UserApiService,
    balance: MutableState<Double>,
    api: MallApiService,
    sections: MutableState<List<WalletMonthSection>>,
    expandedMap: SnapshotStateMap<String, Boolean>
) {
    if (isLoading.value) return
    scope.launch {
        isLoading.value = true
        // Clearing the error first means a retry that succeeds leaves no old error showing.
        errorMessage.value = null

        // A failed balance request sets no error message. Only the payment-record request below
        // can set errorMessage.
        val userResult = safeApiCall { fetchUserInfo(userApi) }
        if (userResult is NetworkResult.Success) {
            userResult.data?.balance?.let { balance.value = it }
        }

        when (val result = safeApiCall { fetchPaymentRecords(api) }) {
            is NetworkResult.Success -> {
                // A missing record map builds the sections from an empty map, so old sections are
                // not kept.
                sections.value = buildWalletSections(result.data?.list ?: emptyMap())
                // 新出现的月份默认展开，用户收起过的保持收起
                sections.value.forEach {
                    // Entries are only ever added here, so a month that drops out of the list
                    // keeps its flag in expandedMap.
                    if (!expandedMap.containsKey(it.yearMonth)) {
                        expandedMap[it.yearMonth] = true
                    }
                }
            }
            is NetworkResult.Error -> {
                errorMessage.value = result.exception.message ?: "加载失败"
                // A failure clears the sections, so no stale records are shown next to the error.
                sections.value = emptyList()
            }
        }
        // The flag is reset only after both requests, so the guard at the top blocks new loads
        // until the whole sequence is done.
        isLoading.value = false
    }
}
