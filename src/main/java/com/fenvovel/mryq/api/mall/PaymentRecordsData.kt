/*
 * Holds one page of payment records, grouped under string keys, with paging counters.
 */
package com.fenvovel.mryq.api.mall

data class PaymentRecordsData(
  val limit: Int? = null,
  val list: Map<String, List<PaymentRecord>>? = null,
  val page: Int? = null,
  val total: Int? = null,
  val total_pages: Int? = null,
)
