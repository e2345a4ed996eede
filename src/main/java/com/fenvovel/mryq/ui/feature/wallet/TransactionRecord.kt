/*
 * Holds one row's display data; time and amount are preformatted strings.
 */
package com.fenvovel.mryq.ui.feature.wallet

data class TransactionRecord(
    val type: TransactionType,
    val title: String,
    val time: String,
    val amount: String
)
