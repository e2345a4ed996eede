package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.runtime.MutableState

/**
 * Opens the comment sheet for one feed: records the target and its seed total, clears the total
 * of the previous sheet so it reloads, then shows the sheet.
 */
internal class FeedCommentSheetHandler(
    private val targetIdState: MutableState<String?>,
    private val targetTypeState: MutableState<String>,
    private val seedTotalState: MutableState<Int>,
    private val commentTotalState: MutableState<Int?>,
    private val showSheetState: MutableState<Boolean>,
) : (String?, String?, Int?) -> Unit {
    override fun invoke(targetId: String?, targetType: String?, total: Int?) {
        targetIdState.value = targetId
        targetTypeState.value = targetType.orEmpty()
        seedTotalState.value = total ?: 0
        commentTotalState.value = null
        showSheetState.value = true
    }
}
