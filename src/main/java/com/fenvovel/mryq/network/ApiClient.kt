package com.fenvovel.mryq.network

import com.fenvovel.mryq.api.share.ShareCreateRequest
import com.fenvovel.mryq.api.share.ShareRepository
import com.fenvovel.mryq.share.ShareConfig

/**
 * 不属于单个 ApiService 的组合接口调用。
 */
object ApiClient {

    private val shareRepository by lazy { ShareRepository() }

    /**
     * 生成活动邀请链接：调用 share/create（scene = activity, target_type = activity），
     * 按 wechat.url → url → share_domain + slug 的顺序取链接。
     * A failed create or an empty link falls back to the current share domain, so the caller always
     * gets a URL to share.
     */
    suspend fun generateActivityInviteUrl(activityId: String, reason: String = "share"): String {
        ShareConfig.refreshFromInitConfig()
        val request = ShareCreateRequest(
            scene = "activity",
            target_type = "activity",
            target_id = activityId,
            reason = reason,
        )
        return when (val created = shareRepository.createShare(request)) {
            is NetworkResult.Success -> ShareConfig.resolveShareUrl(created.data)
                ?.takeIf { it.isNotBlank() }
                ?: ShareConfig.shareDomain()
            is NetworkResult.Error -> ShareConfig.shareDomain()
        }
    }
}
