/*
 * Makes the same order call as createOrder, but through buyOrderForAppRaw, and returns that call's
 * result type unchanged.
 */
package com.fenvovel.mryq.ui.feature.order

import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.CreateOrderRequest

suspend fun createOrderRaw(service: MallApiService, request: CreateOrderRequest) =
    service.buyOrderForAppRaw(request = request)
