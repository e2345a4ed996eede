/*
 * Sends a like request for one content item, passing action through unchanged and returning the
 * raw ApiResponse to the caller.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.LikeContentRequest
import com.fenvovel.mryq.network.ApiResponse

suspend fun SpaceViewModel.requestLike(
    action: String,
    contentId: String,
    contentType: String
): ApiResponse<Any> {
    return contentApiService.likeContent(LikeContentRequest(action, contentId, contentType))
}
