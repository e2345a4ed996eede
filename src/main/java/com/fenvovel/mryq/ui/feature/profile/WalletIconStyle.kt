/*
 * Pairs a drawable resource id with the background color drawn behind that icon.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.ui.graphics.Color

internal data class WalletIconStyle(val iconRes: Int, val background: Color)
