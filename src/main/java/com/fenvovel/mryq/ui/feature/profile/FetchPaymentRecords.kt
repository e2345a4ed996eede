/*
 * Fetches payment records from the mall API with fixed arguments: three nulls, then 1 and 20.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.api.mall.PaymentRecordsData
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun fetchPaymentRecords(api: MallApiService): ApiResponse<PaymentRecordsData> {
  return api.getPaymentRecords(null, null, null, 1, 20)
}
