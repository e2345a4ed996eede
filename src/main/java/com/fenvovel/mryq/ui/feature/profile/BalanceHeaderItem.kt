/*
 * Renders the wallet balance header as a lazy list item; reading the shared balance state here
 * recomposes it whenever the balance changes.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BalanceHeaderItem(
    private val balance: MutableState<Double>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
      WalletBalanceHeader(balance.value)
  }
}
