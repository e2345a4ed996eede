/*
 * Pays an existing order through payOrderForAppRaw with the method fixed to alipay, returning the
 * untyped JSON response.
 */
package com.fenvovel.mryq.ui.feature.order

import com.google.gson.JsonElement
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.PayOrderRequest
import com.fenvovel.mryq.network.ApiResponse

/**
 * PayOrderRequest takes the order id first and the method second; payOrderByBalance differs only
 * in this method string.
 */
suspend fun payOrderByAlipay(service: MallApiService, orderId: String): ApiResponse<JsonElement> =
    service.payOrderForAppRaw(request = PayOrderRequest(orderId, "alipay"))
