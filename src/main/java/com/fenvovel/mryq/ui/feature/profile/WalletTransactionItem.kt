/*
 * Holds display-ready data for one wallet transaction row: icon, icon background, two text lines
 * and an already formatted amount string.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.ui.graphics.Color

internal data class WalletTransactionItem(
    val iconRes: Int,
    val iconBackground: Color,
    val title: String,
    val subtitle: String,
    val amountText: String
)
