/*
 * Enrolls in a paid activity by id, sending the chosen payment method as a one-entry map under the
 * key pay_method.
 */
package com.fenvovel.mryq.ui.feature.order

import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.network.ApiResponse

/**
 * selectedPayment.value is read once, when the call is made, so later changes to the state don't
 * alter this request.
 */
suspend fun enrollPaidActivityWithPayMethod(
    service: ActivityApiService,
    id: String,
    selectedPayment: MutableState<String>,
): ApiResponse<JsonElement> = service.enrollPaidActivity(
    id,
    mapOf("pay_method" to selectedPayment.value),
)
