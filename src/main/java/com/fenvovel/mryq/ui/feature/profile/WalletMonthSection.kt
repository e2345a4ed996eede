/*
 * Groups one month's wallet transactions with a year-month label, month number and expense total.
 */
package com.fenvovel.mryq.ui.feature.profile

internal data class WalletMonthSection(val yearMonth: String, val month: Int, val expense: Double, val items: List<WalletTransactionItem>)
