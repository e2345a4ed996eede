/*
 * Extracts share slugs from incoming http(s) and wenban links and resolves them through the
 * consume API into a navigation route. handleIncomingUri only parses the link and discards the
 * slug, so its only lasting effect is any invite code saved for a wenban link. resolveSlug stores
 * the slug as pending and calls consumeShare. On success it saves the returned referral code and
 * wraps the data with its toRoute() result.
 */
package com.fenvovel.mryq.share

import android.net.Uri
import com.fenvovel.mryq.api.share.ShareConsumeData
import com.fenvovel.mryq.api.share.ShareRepository
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkResult

/**
 * 分享落地：写入 slug → 调 consume 拿 scene/target_id → 生成对应详情的 route。
 */
object ShareLinkRouter {

    /**
     * One repository instance serves all calls made through this object.
     */
    private val repository = ShareRepository()

    /** 处理 App 链接意图 */
    fun handleIncomingUri(uri: Uri?) {
        if (uri == null) return
        slugFromUri(uri)
    }

    private fun saveInviteCodeFromUri(uri: Uri) {
        val code =
            sequenceOf("invite_code", "referral_code", "code", "invite")
                .firstNotNullOfOrNull { key -> uri.getQueryParameter(key)?.trim()?.takeIf { it.isNotBlank() } }
        if (!code.isNullOrBlank()) AuthStorage.savePendingInviteCode(code)
    }

    /** 从 App Link / 自定义 scheme 解析 slug（支持 query 和 path 两种形态） */
    fun slugFromUri(uri: Uri?): String? {
        if (uri == null) return null
        // The scheme is lowercased, so "HTTPS" matches; a null scheme falls to else and returns
        // null.
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> slugFromHttpPath(uri)
            "wenban" -> {
                // Precedence is a share_slug query, then a slug query, then an /s/<slug> path.
                uri.getQueryParameter("share_slug")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
                uri.getQueryParameter("slug")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
                slugFromHttpPath(uri)?.let { return it }
                // For host "invite", the last path segment is saved as an invite code and null is
                // still returned.
                when (uri.host?.lowercase()) {
                    "" -> uri.lastPathSegment?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
                    "invite" -> uri.lastPathSegment?.trim()?.takeIf { it.isNotBlank() }?.let { code ->
                        AuthStorage.savePendingInviteCode(code)
                    }
                }
                // This runs only when no slug was found, so a query invite code is saved after any
                // path code from the host branch.
                saveInviteCodeFromUri(uri)
                null
            }
            else -> null
        }
    }

    fun slugFromHttpPath(uri: Uri?): String? {
        // "/s/abc123/" splits to ["s","abc123"] and yields "abc123"; "/x/s/abc" yields null
        // because "s" must be the first segment.
        val segments = uri?.path?.trim('/')?.split('/')?.filter { it.isNotBlank() } ?: return null
        return if (segments.firstOrNull() == "s" && segments.size >= 2) segments[1] else null
    }

    /** 写 pending slug → 调 consume → 返回可跳转的 route + 分享数据 */
    suspend fun resolveSlug(slug: String): ShareResolveResult? {
        val value = slug.trim()
        if (value.isBlank()) return null
        // The slug is saved before the network call, so it stays pending even when consume fails.
        AuthStorage.savePendingShareSlug(value)
        return when (val result = repository.consumeShare(value)) {
            is NetworkResult.Success -> {
                val data = result.data
                applyReferralFromConsume(data)
                ShareResolveResult(route = data.toRoute(), data = data)
            }
            is NetworkResult.Error -> null
        }
    }

    private fun applyReferralFromConsume(data: ShareConsumeData) {
        // A blank referral code leaves any stored pending invite code untouched.
        val code = data.referral_code.trim()
        if (code.isNotBlank()) AuthStorage.savePendingInviteCode(code)
    }
}
