/*
 * Fills the visible height of the lazy list with an error view: a retry state for timeout errors,
 * otherwise the plain message text. It holds the same state objects that loadWallet writes, so a
 * retry can update loading, error, balance, sections and expansion, and this screen then
 * recomposes from them.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState
import kotlinx.coroutines.CoroutineScope

internal class ErrorMessageBox(
  private val scope: CoroutineScope,
  private val userApi: UserApiService,
  private val api: MallApiService,
  private val errorMessage: MutableState<String?>,
  private val isLoading: MutableState<Boolean>,
  private val balance: MutableState<Double>,
  private val sections: MutableState<List<WalletMonthSection>>,
  private val expandedMap: SnapshotStateMap<String, Boolean>
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
      // fillParentMaxHeight is only available on a LazyItemScope receiver, so the modifier is
      // built inside with(itemScope) to centre the content in the list's viewport.
      Box(modifier = with(itemScope) { Modifier.fillMaxWidth().fillParentMaxHeight() }, contentAlignment = Alignment.Center) {
          if (errorMessage.value.isTimeoutError()) {
            // The retry lambda is remembered and rebuilt only when the scope or either API
            // changes. The state holders are captured by reference, so each retry reads their
            // current values.
            val onRetry = remember(scope, userApi, api) {
                { loadWallet(scope, isLoading, errorMessage, userApi, balance, api,
                    sections, expandedMap) }
            }
            NetworkErrorState(
                onRetry = onRetry
            )
          } else {
            // A null message falls through to here and shows as empty text, because orEmpty turns
            // null into "".
            Text(text = errorMessage.value.orEmpty(), color = Color(4288256409), fontSize = 14.sp)
          }
      }
  }
}
