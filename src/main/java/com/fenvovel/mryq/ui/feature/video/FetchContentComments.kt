/*
 * Fetches comments through getContentComments with fixed arguments 1 and 20 and the content type
 * taken from the State's current value on each call.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.runtime.State

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

suspend fun fetchContentComments(
    service: ContentApiService,
    targetId: String,
    activeContentType: State<String>
): ApiResponse<CommentListData> = service.getContentComments(
    activeContentType.value,
    targetId,
    1,
    20
)
