package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.network.ApiResponse
import com.fenvovel.mryq.network.NetworkManager
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 个人空间页用到的内容接口（点赞 / 取消点赞）。
 */
object SpaceApi {

    /**
     * POST content/like 请求体：action 为 like 或 unlike。
     */
    data class ToggleLikeRequest(
        val action: String,
        val content_type: String,
        val content_id: String
    )

    interface ContentApiService {
        @POST("content/like")
        suspend fun toggleLike(@Body request: ToggleLikeRequest): ApiResponse<Any?>
    }

    /**
     * Built on first use, then reused.
     */
    val ContentApi: ContentApiService by lazy { NetworkManager.create(ContentApiService::class.java) }
}
