/*
 * Renders the contact at a given list index as a chip whose click handler is a ShareContactAction
 * built from the stored callbacks and context. The action is remembered, so the chip keeps the
 * same handler across recompositions while its inputs stay equal.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 联系人列表某一项的渲染逻辑。
 *
 * - 为每个 item 生成记住的点击回调（remember）
 * - 真正 UI 由 [ShareContactChip] 负责
 */
private class ShareContactItemContent(
    private val items: List<ShareContactItem>,
    private val onShareToContact: ((ShareContactItem) -> Unit)?,
    private val onDismissRequest: () -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
        // An index outside 0 until items.size throws, so callers must pass indices taken from this
        // same list.
        val contact = items[index]
        // The contact is one of the keys, so a different contact at the same index gets a new
        // action.
        val onClick = remember(onShareToContact, contact, onDismissRequest, context) {
            ShareContactAction(
                onShareToContact = onShareToContact,
                contact = contact,
                onDismissRequest = onDismissRequest,
                context = context,
            )
        }
        ShareContactChip(
            contact = contact,
            onClick = onClick,
        )
        }
    }
}
