/*
 * Buys a course by id through ActivityApiService.purchaseCourse, sending the selected payment
 * method as a one-entry map keyed pay_method.
 */
package com.fenvovel.mryq.ui.feature.order

import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.network.ApiResponse

/**
 * Works like enrollPaidActivityWithPayMethod: the state's value is read only when the call starts.
 */
suspend fun purchaseCourseWithPayMethod(
    service: ActivityApiService,
    id: String,
    selectedPayment: MutableState<String>,
): ApiResponse<JsonElement> = service.purchaseCourse(
    id,
    mapOf("pay_method" to selectedPayment.value),
)
