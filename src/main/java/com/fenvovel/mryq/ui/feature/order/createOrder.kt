/*
 * Places a mall order by passing the CreateOrderRequest unchanged to MallApiService.buyOrderForApp
 * and returning its typed ApiResponse.
 */
package com.fenvovel.mryq.ui.feature.order

import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.CreateOrderRequest
import com.fenvovel.mryq.model.CreateOrderResponse
import com.fenvovel.mryq.network.ApiResponse

/**
 * The request gets no checks here, so it must be complete before this call.
 */
suspend fun createOrder(service: MallApiService, request: CreateOrderRequest): ApiResponse<CreateOrderResponse> =
    service.buyOrderForApp(request = request)
