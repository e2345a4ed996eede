/*
 * Sends a collect request through the view model's content API, wrapping the action, content id
 * and type in a CollectContentRequest, and returns the raw response unchanged.
 */
package com.fenvovel.mryq.ui.feature.interest.model

import com.fenvovel.mryq.api.content.CollectContentRequest
import com.fenvovel.mryq.network.ApiResponse

internal class CollectContentCall(
    private val model: FriendViewModel,
    private val action: String,
    private val contentId: String,
    private val contentType: String
) {
    suspend operator fun invoke(): ApiResponse<Any?> {
        return model.contentApiService.collectContent(
            CollectContentRequest(action, contentId, contentType)
        )
    }
}
