/*
 * Draws one row of a lazy session list. It converts the item at the given index into a
 * conversation row, then shows a dismissible item followed by an inset divider. Opening the row
 * selects the session, reports its ID and goes back. Deleting it closes the session through the
 * view model and shows a result toast.
 */
package com.fenvovel.mryq.ui.feature.home

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.utils.CustomToast

public class SessionItemContent(
  private val items: List<Any>,
  private val viewModel: HomeAiChatViewModel,
  private val onSessionSelected: Function1<String, Unit>,
  private val onBack: Function0<Unit>,
  private val context: Context,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ): Unit {
      // Throws ClassCastException if the item at this index is not a HomeSessionItem.
      val session = items.get(index) as HomeSessionItem
      val conversation = session.toAgentConversationItem()
      // The lambda is remembered on these keys and rebuilt only when one of them changes. The
      // session is selected before the caller is notified and navigation goes back.
      val onOpen = remember(viewModel, session, onSessionSelected, onBack) {
        {
          viewModel.selectSession(session.sessionId)
          onSessionSelected(session.sessionId)
          onBack()
        }
      }
      val onDeleteSession = remember(viewModel, session, context) {
            {
                viewModel.closeSession(session.sessionId) { success, message ->
                    if (success) {
                        CustomToast.success(context, "已删除")
                    } else {
                        // Falls back to a fixed failure text when the view model passes a null
                        // message.
                        CustomToast.failure(context, message ?: "删除失败")
                    }
                }
            }
        }
      AgentConversationDismissibleItem(
        conversation,
        onOpen,
        onDeleteSession)
      HorizontalDivider(modifier = Modifier.padding(start = 76.dp), thickness = 0.5.dp,
          color = ConversationDivider)
  }
}
