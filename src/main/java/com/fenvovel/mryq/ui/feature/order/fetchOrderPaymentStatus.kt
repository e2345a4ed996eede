/*
 * Looks up an order's payment status by passing orderId to MallApiService.getOrderPayment, with no
 * logic of its own.
 */
package com.fenvovel.mryq.ui.feature.order

import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.network.ApiResponse

suspend fun fetchOrderPaymentStatus(service: MallApiService, orderId: String): ApiResponse<MallApiService.OrderPaymentStatusResponse> =
    service.getOrderPayment(orderId)
