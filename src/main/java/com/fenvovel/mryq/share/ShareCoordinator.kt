/*
 * Creates backend share records for app content and turns the resolved share URL into a WeChat
 * webpage share, a clipboard copy, or poster data for an activity. Each path that creates a share
 * first refreshes ShareConfig from init config. It then builds a ShareCreateRequest with channel
 * "app", calls ShareRepository.createShare, and resolves the URL through ShareConfig, logging the
 * request, response and any error through ShareDebugLog. Failures surface in the caller's result
 * type: NetworkResult.Error, CopyLinkResult.Failed or WeChatAuth.StartResult.Failed. The only
 * state shared across calls is the single repository instance.
 */
package com.fenvovel.mryq.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.fenvovel.mryq.api.share.ShareCreateData
import com.fenvovel.mryq.api.share.ShareCreateRequest
import com.fenvovel.mryq.api.share.ShareRepository
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.wechat.WeChatAuth
import com.fenvovel.mryq.wechat.WeChatShare

/**
 * Singleton entry point, so every caller goes through the same repository and the same
 * refresh-then-create order.
 */
object ShareCoordinator {

    /**
     * Shared by every create and consume call; the object keeps no other fields.
     */
    private val repository = ShareRepository()

    /**
     * Creates an activity share and combines the resolved URL with card fields from the response
     * for poster rendering. Unlike the other paths it uses ShareConfig.resolveShareUrl, so no URL
     * source or slug is logged.
     */
    suspend fun loadActivitySharePoster(
        activityId: String,
        fallbackTitle: String,
    ): NetworkResult<ActivitySharePosterData> {
        // Runs before the request is built, so the URL resolution further down uses refreshed
        // config.
        ShareConfig.refreshFromInitConfig()
        val request = ShareCreateRequest(
            scene = "activity",
            target_type = "activity",
            target_id = activityId,
            channel = "app",
        )
        ShareDebugLog.createRequest(request)
        // An Error is logged and returned unchanged, ending the call; only a Success yields the
        // data used below.
        val data = when (val created = repository.createShare(request)) {
            is NetworkResult.Error -> {
                ShareDebugLog.createError(created.exception.message ?: "创建分享失败")
                return created
            }
            is NetworkResult.Success -> created.data
        }
        ShareDebugLog.createResponse(data)
        val shareUrl = ShareConfig.resolveShareUrl(data)
        // A null or blank URL counts as a failure even after a successful create, because a poster
        // without a link is unusable.
        if (shareUrl.isNullOrBlank()) {
            ShareDebugLog.createError("分享链接为空")
            return NetworkResult.Error(IllegalStateException("分享链接为空"))
        }
        // Each card field is trimmed, and a blank value falls back. For example, a card nickname
        // of "  " trims to "" and is replaced by AuthStorage.nickname, or by "" if that is null. A
        // missing card leaves qrImageUrl null and uses fallbackTitle for sceneTitle.
        val card = data.card
        return NetworkResult.Success(
            ActivitySharePosterData(
                shareUrl = shareUrl,
                qrImageUrl = card?.qr_url?.trim()?.takeIf { it.isNotBlank() },
                sharerAvatar = card?.sharer_avatar?.trim()?.takeIf { it.isNotBlank() }
                    ?: AuthStorage.avatar.orEmpty(),
                sharerNickname = card?.sharer_nickname?.trim()?.takeIf { it.isNotBlank() }
                    ?: AuthStorage.nickname.orEmpty(),
                sceneTitle = card?.scene_title?.trim()?.takeIf { it.isNotBlank() }
                    ?: fallbackTitle,
            ),
        )
    }

    /**
     * Sends already rendered poster bytes straight to WeChat without contacting the share backend;
     * wxScene defaults to 0.
     */
    suspend fun shareActivityPosterImage(
        context: Context,
        imageBytes: ByteArray,
        wxScene: Int = 0,
    ): WeChatAuth.StartResult {
        return WeChatShare.shareImage(
            context = context,
            imageBytes = imageBytes,
            scene = wxScene,
        )
    }

    /**
     * Activity shares use "activity" as both the backend scene and the target type.
     */
    suspend fun shareActivity(
        context: Context,
        activityId: String,
        wxScene: Int = 0,
        fallbackThumbUrl: String? = null,
    ): WeChatAuth.StartResult {
        return shareToWeChat(
            context = context,
            scene = "activity",
            targetType = "activity",
            targetId = activityId,
            wxScene = wxScene,
            fallbackThumbUrl = fallbackThumbUrl,
        )
    }

    /**
     * Topic shares use "topic" as both the scene and the target type.
     */
    suspend fun shareTopic(
        context: Context,
        topicId: String,
        wxScene: Int = 0,
        fallbackThumbUrl: String? = null,
    ): WeChatAuth.StartResult {
        return shareToWeChat(
            context = context,
            scene = "topic",
            targetType = "topic",
            targetId = topicId,
            wxScene = wxScene,
            fallbackThumbUrl = fallbackThumbUrl,
        )
    }

    /**
     * Courses are created under scene "product" with target type "course", the same pair
     * copyCourseLink uses.
     */
    suspend fun shareCourse(
        context: Context,
        courseId: String,
        wxScene: Int = 0,
        fallbackThumbUrl: String? = null,
    ): WeChatAuth.StartResult {
        return shareToWeChat(
            context = context,
            scene = "product",
            targetType = "course",
            targetId = courseId,
            wxScene = wxScene,
            fallbackThumbUrl = fallbackThumbUrl,
        )
    }

    /**
     * Copies an activity link, using the same scene and target pair as shareActivity.
     */
    suspend fun copyActivityLink(
        context: Context,
        activityId: String,
    ): CopyLinkResult {
        return copyShareLink(
            context = context,
            scene = "activity",
            targetType = "activity",
            targetId = activityId,
        )
    }

    suspend fun copyCourseLink(
        context: Context,
        courseId: String,
    ): CopyLinkResult {
        return copyShareLink(
            context = context,
            scene = "product",
            targetType = "course",
            targetId = courseId,
        )
    }

    /**
     * Resolves a share URL and copies it. A backend or resolution error becomes Failed with that
     * error's message, or a default if the message is null. A clipboard failure becomes Failed
     * with a fixed retry message.
     */
    suspend fun copyShareLink(
        context: Context,
        scene: String,
        targetType: String = "",
        targetId: String = "",
        referralCode: String? = null,
        reason: String? = null,
    ): CopyLinkResult {
        return when (val resolved = resolveShareUrl(
            scene = scene,
            targetType = targetType,
            targetId = targetId,
            referralCode = referralCode,
            reason = reason,
        )) {
            is NetworkResult.Error -> CopyLinkResult.Failed(
                resolved.exception.message ?: "创建分享失败",
            )
            is NetworkResult.Success -> {
                val copied = copyTextToClipboard(context, resolved.data)
                if (copied) {
                    CopyLinkResult.Success
                } else {
                    CopyLinkResult.Failed("复制失败，请稍后重试")
                }
            }
        }
    }

    /**
     * Returns false only when no ClipboardManager service is available. Any exception thrown by
     * setPrimaryClip is not caught here.
     */
    private fun copyTextToClipboard(context: Context, text: String): Boolean {
        val manager = context.getSystemService(ClipboardManager::class.java) ?: return false
        manager.setPrimaryClip(ClipData.newPlainText("share_link", text))
        return true
    }

    /**
     * Runs the same create-and-resolve steps as shareToWeChat but returns just the URL. Null
     * referralCode and reason are sent as empty strings.
     */
    private suspend fun resolveShareUrl(
        scene: String,
        targetType: String = "",
        targetId: String = "",
        referralCode: String? = null,
        reason: String? = null,
    ): NetworkResult<String> {
        ShareConfig.refreshFromInitConfig()
        val request = ShareCreateRequest(
            scene = scene,
            target_type = targetType,
            target_id = targetId,
            referral_code = referralCode.orEmpty(),
            reason = reason.orEmpty(),
            channel = "app",
        )
        ShareDebugLog.createRequest(request)
        val data = when (val created = repository.createShare(request)) {
            is NetworkResult.Error -> {
                ShareDebugLog.createError(created.exception.message ?: "创建分享失败")
                return created
            }
            is NetworkResult.Success -> created.data
        }
        return resolveShareUrlFromData(data)
    }

    /**
     * resolveShareUrlWithSource supplies the url together with its source and slug. A null result
     * or a blank url becomes an error, and the log message lists slug, url and wechat.url as the
     * candidates that were tried.
     */
    private fun resolveShareUrlFromData(data: ShareCreateData): NetworkResult<String> {
        ShareDebugLog.createResponse(data)
        val resolved = ShareConfig.resolveShareUrlWithSource(data)
        val shareUrl = resolved?.url
        if (resolved == null || shareUrl.isNullOrBlank()) {
            ShareDebugLog.createError("分享链接为空：slug/url/wechat.url 均无有效值")
            return NetworkResult.Error(IllegalStateException("分享链接为空"))
        }
        ShareDebugLog.resolvedUrl(shareUrl, resolved.source, resolved.slug)
        return NetworkResult.Success(shareUrl)
    }

    /**
     * Video shares use "video" as both the scene and the target type.
     */
    suspend fun shareVideo(
        context: Context,
        videoId: String,
        wxScene: Int = 0,
        fallbackThumbUrl: String? = null,
    ): WeChatAuth.StartResult {
        return shareToWeChat(
            context = context,
            scene = "video",
            targetType = "video",
            targetId = videoId,
            wxScene = wxScene,
            fallbackThumbUrl = fallbackThumbUrl,
        )
    }

    /**
     * Invite shares carry no target, so targetType and targetId keep their "" defaults. The
     * referral code and optional reason identify the share instead.
     */
    suspend fun shareInviteFriend(
        context: Context,
        referralCode: String,
        reason: String? = null,
        wxScene: Int = 0,
    ): WeChatAuth.StartResult {
        return shareToWeChat(
            context = context,
            scene = "invite_friend",
            referralCode = referralCode,
            reason = reason,
            wxScene = wxScene,
        )
    }

    /**
     * Shared path for every WeChat webpage share: create the share, resolve a non-blank URL,
     * optionally run the debug consume probe, then hand off to WeChatShare. Each early exit
     * returns StartResult.Failed instead of throwing.
     */
    suspend fun shareToWeChat(
        context: Context,
        scene: String,
        targetType: String = "",
        targetId: String = "",
        referralCode: String? = null,
        reason: String? = null,
        wxScene: Int = 0,
        fallbackThumbUrl: String? = null,
    ): WeChatAuth.StartResult {
        ShareConfig.refreshFromInitConfig()
        val request = ShareCreateRequest(
            scene = scene,
            target_type = targetType,
            target_id = targetId,
            referral_code = referralCode.orEmpty(),
            reason = reason.orEmpty(),
            channel = "app",
        )
        ShareDebugLog.createRequest(request)
        val created = when (val response = repository.createShare(request)) {
            is NetworkResult.Error -> {
                ShareDebugLog.createError(response.exception.message ?: "创建分享失败")
                return WeChatAuth.StartResult.Failed(response.exception.message ?: "创建分享失败")
            }
            is NetworkResult.Success -> response.data
        }
        // The wechat block, which may be null, supplies the title, description and thumbnail.
        // Missing title or description becomes "", and a blank thumb is passed as null alongside
        // fallbackThumbUrl.
        val wechatPayload = created.wechat
        ShareDebugLog.createResponse(created)
        val resolved = ShareConfig.resolveShareUrlWithSource(created)
        val resolvedUrl = resolved?.url
        if (resolved == null || resolvedUrl.isNullOrBlank()) {
            ShareDebugLog.createError("分享链接为空：slug/url/wechat.url 均无有效值")
            return WeChatAuth.StartResult.Failed("分享链接为空")
        }
        ShareDebugLog.resolvedUrl(resolvedUrl, resolved.source, resolved.slug)
        // With debug logging on, probe the consume endpoint for the created slug.
        if (ShareDebugLog.enabled() && resolved.slug.isNotBlank()) {
            // The probe result is only logged. A consume error does not stop the share, and the
            // probe is skipped when the slug is blank.
            when (val consumed = repository.consumeShare(resolved.slug)) {
                is NetworkResult.Success -> ShareDebugLog.consumeProbe(resolved.slug, consumed.data)
                is NetworkResult.Error -> ShareDebugLog.consumeProbeError(resolved.slug, consumed.exception.message ?: "consume failed")
            }
        }
        return WeChatShare.shareWebpage(
            context = context,
            url = resolvedUrl,
            title = wechatPayload?.title.orEmpty(),
            description = wechatPayload?.desc.orEmpty(),
            scene = wxScene,
            thumbUrl = wechatPayload?.thumb?.takeIf { it.isNotBlank() },
            fallbackThumbUrl = fallbackThumbUrl,
        )
    }

    /**
     * Poster inputs. shareUrl is never blank, and qrImageUrl is the only optional field; the other
     * fields hold either a trimmed card value or its fallback.
     */
    data class ActivitySharePosterData(
        val shareUrl: String,
        val qrImageUrl: String?,
        val sharerAvatar: String,
        val sharerNickname: String,
        val sceneTitle: String,
    )

    /**
     * Result of a link copy. Failed carries a message meant for display.
     */
    sealed class CopyLinkResult {
        data object Success : CopyLinkResult()
        data class Failed(val reason: String) : CopyLinkResult()
    }
}
