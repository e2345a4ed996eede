/*
 * Handles a tap on a home feed card button. It merges the card payload with the button params,
 * optionally calls the button's HTTP endpoint, and then turns the action string into a navigation
 * event passed to onNavigate. If the endpoint call fails, a failure toast is shown and navigation
 * is skipped. Each action reads its ids from the merged map under several alternative keys,
 * falling back to the raw payload. The works-related actions may fetch the user's program lists or
 * start a WeChat share.
 */
package com.fenvovel.mryq.ui.feature.home

import android.content.Context
import android.util.Log
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.withCreatorInfoFallback
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.ui.navigation.routes.MessageRoutes
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 处理首页信息流卡片按钮的点击行为：
 * - `api_path` 非空时调用对应接口（GET / POST）
 * - `action` 映射到全局导航事件
 * - 丢失必要参数时给出 Toast 提示
 */
class HomeFeedCardActionHandler(
    private val context: Context,
    private val onNavigate: (event: String) -> Unit
) {

    /**
     * Dedicated client with 20-second connect and read timeouts, used only for button endpoint
     * calls; program lists go through NetworkManager instead.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun onButtonClick(
        card: HomeFeedCardItem,
        button: HomeFeedCardButton
    ) {
        // A disabled button does nothing at all: no request, no toast, no navigation.
        if (!button.enabled) return

        // Map plus lets button params override payload entries with the same key, e.g. payload
        // activity_id=1 plus button activity_id=2 gives 2.
        val params = card.payload + button.params
        val apiPath = button.apiPath
        if (!apiPath.isNullOrBlank()) {
            val success = callButtonApi(
                path = apiPath,
                method = button.apiMethod,
                bodyParams = params
            )
            // A blank apiPath skips the request and navigates directly; only a failed request
            // blocks navigation.
            if (!success) {
                CustomToast.failure(context, "操作失败，请稍后重试")
                return
            }
        }
        navigateForAction(button.action, params, card)
    }

    private suspend fun callButtonApi(
        path: String,
        method: String?,
        bodyParams: Map<String, String>
    ): Boolean {
        // Placeholders are filled from the merged params, e.g. "/act/{activity_id}/join" with
        // activity_id=42 becomes "/act/42/join"; placeholders with no matching key stay as
        // written.
        val resolvedPath = resolvePath(path, bodyParams)
        val base = ApiEnvironment.currentOrigin().trimEnd('/')
        val url = if (resolvedPath.startsWith("http")) resolvedPath
        else "$base${if (resolvedPath.startsWith("/")) resolvedPath else "/$resolvedPath"}"
        val builder = Request.Builder().url(url)
        // The bearer token is attached only when the URL has the current origin's scheme, host and
        // port; when no token is stored the header still goes out as "Bearer " with an empty
        // value.
        if (isSameOrigin(url, base)) {
            val token = AuthStorage.token.orEmpty()
            builder.header("Authorization", "Bearer $token")
        }

        return withContext(Dispatchers.IO) {
            runCatching {
                // Only a case-insensitive "POST" sends a body; null or any other method sends a
                // GET whose params appear only through path placeholders.
                val request = if (method?.uppercase() == "POST") {
                    val body = JSONObject(bodyParams as Map<*, *>)
                        .toString()
                        .toRequestBody("application/json".toMediaType())
                    builder.post(body).build()
                } else builder.get().build()
                // execute() blocks, hence the IO dispatcher; any 2xx status counts as success, and
                // use closes the response.
                httpClient.newCall(request).execute().use { resp -> resp.isSuccessful }
            }.getOrElse {
                Log.w("HomeFeedCardAction", "button api failed: ${it.message}")
                false
            }
        }
    }

    private suspend fun navigateForAction(
        action: String?,
        params: Map<String, String>,
        card: HomeFeedCardItem
    ) {
        // A null or unrecognised action does nothing, even after a successful request.
        when (action) {
            "register_activity" -> {
                // Because params already contain the payload, the payload fallback only finds a
                // value when a button param has overridden that key with a blank string.
                val activityId = params.param("activity_id", "activityId")
                    ?: card.payload.param("activity_id", "activityId")
                if (activityId.isNullOrBlank()) {
                    CustomToast.warning(context, "活动信息缺失")
                } else {
                    onNavigate(Routes.registrationInfo(activityId))
                }
            }

            "open_activity_group" -> {
                // Keys are tried in order and the first non-blank value wins, so group_id beats
                // conversation_id.
                val groupId = params.param("group_id", "groupId", "target_id", "conversation_id")
                    ?: card.payload.param("group_id", "groupId", "target_id", "conversation_id")
                if (groupId.isNullOrBlank()) {
                    CustomToast.warning(context, "群聊信息缺失")
                } else {
                    // The group name is optional and may be null.
                    val groupName = params.param("activity_title", "group_name", "groupName")
                        ?: card.payload.param("activity_title", "group_name", "groupName")
                    onNavigate(MessageRoutes.groupChat(groupId, groupName = groupName))
                }
            }

            "view_my_works" -> navigateToMySpringGalaWorks(params, card)

            "share_work" -> shareWork(params, card)

            "enter_gala" -> onNavigate("community_spring_gala")

            "view_activity" -> {
                val activityId = params.param("activity_id", "activityId")
                    ?: card.payload.param("activity_id", "activityId")
                if (activityId.isNullOrBlank()) {
                    CustomToast.warning(context, "活动信息缺失")
                } else {
                    onNavigate(Routes.activityDetail(activityId))
                }
            }

            "view_profile" -> {
                val userId = params.param("user_id", "userId")
                    ?: card.payload.param("user_id", "userId")
                // The route is null when no user id is found; isNullOrBlank also rejects a blank
                // route.
                val route = userId?.let { Routes.space(it) }
                if (route.isNullOrBlank()) {
                    CustomToast.warning(context, "用户信息缺失")
                } else {
                    onNavigate(route)
                }
            }
        }
    }

    private suspend fun navigateToMySpringGalaWorks(
        params: Map<String, String>,
        card: HomeFeedCardItem
    ) {
        // Unlike shareWork, this lookup also accepts a plain "id" key.
        val programId = params.param("program_id", "sf_program_id", "video_id", "id", "content_id")
            ?: card.payload.param("program_id", "sf_program_id", "video_id", "id", "content_id")
        val videoUrl = params.param("video_url")
            ?: card.payload.param("video_url")

        // With both an id and a video URL, the route is built without any network call.
        if (!programId.isNullOrBlank() && !videoUrl.isNullOrBlank()) {
            onNavigate(CommonRoutes.mySpringGalaWorksVideo(videoUrl, programId))
            return
        }

        val programs = fetchPlayableMySpringGalaPrograms()
        // A known programId still steers the pick even when the video URL was missing.
        val firstPlayable = pickMySpringGalaProgram(programs, programId)
        val route = firstPlayable?.let(Routes::mySpringGalaWorksVideo)
        if (route == null) {
            CustomToast.warning(context, "暂无可播放的作品")
        } else {
            onNavigate(route)
        }
    }

    /**
     * Only the first page of 20 is read. An error or an empty result from the created-programs
     * endpoint falls through to the user-programs endpoint.
     */
    private suspend fun fetchPlayableMySpringGalaPrograms(): List<ProgramItem> {
        val api = NetworkManager.create(ContentApiService::class.java)
        val createdPrograms = readMySpringGalaPrograms(api, page = 1, limit = 20, usesCreatedApi = true)
        if (!createdPrograms.isNullOrEmpty()) return createdPrograms

        val userPrograms = readMySpringGalaPrograms(api, page = 1, limit = 20, usesCreatedApi = false)
        if (!userPrograms.isNullOrEmpty()) return userPrograms

        return emptyList()
    }

    private suspend fun readMySpringGalaPrograms(
        api: ContentApiService,
        page: Int,
        limit: Int,
        usesCreatedApi: Boolean
    ): List<ProgramItem>? {
        // Items without a video URL or with a blank id are dropped, so a successful page can still
        // come back empty and trigger the fallback.
        return when (
            val result = safeApiCall {
                if (usesCreatedApi) api.getMyCreatedSpringFestivalPrograms(page = page, limit = limit)
                else api.getUserSpringFestivalPrograms(page = page, limit = limit)
            }
        ) {
            is NetworkResult.Success -> result.data?.list.orEmpty()
                .filter { !it.video_url.isNullOrBlank() && it.id.isNotBlank() }
                .map { it.withCreatorInfoFallback(preferCurrentUser = true) }
            is NetworkResult.Error -> null
        }
    }

    /**
     * Ids are compared after trimming. With no match, or no preferred id, the first program is
     * returned, and null only for an empty list.
     */
    private fun pickMySpringGalaProgram(
        programs: List<ProgramItem>,
        preferredId: String?
    ): ProgramItem? {
        val preferred = preferredId?.trim()?.takeIf { it.isNotBlank() }
        if (preferred != null) {
            programs.firstOrNull { it.id.trim() == preferred }?.let { return it }
        }
        return programs.firstOrNull()
    }

    private suspend fun shareWork(params: Map<String, String>, card: HomeFeedCardItem) {
        val programId = params.param("program_id", "sf_program_id", "video_id", "content_id")
            ?: card.payload.param("program_id", "sf_program_id", "video_id", "content_id")
        if (programId.isNullOrBlank()) {
            CustomToast.warning(context, "暂无可分享的作品")
            return
        }

        // Ok needs no further handling; Failed shows its reason as a failure toast.
        when (val result = ShareCoordinator.shareVideo(context, programId)) {
            is WeChatAuth.StartResult.Failed -> CustomToast.failure(context, result.reason)
            is WeChatAuth.StartResult.Ok -> Unit
        }
    }

    private fun isSameOrigin(url: String, origin: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        val expected = origin.toHttpUrlOrNull() ?: return false
        return target.scheme == expected.scheme &&
            target.host == expected.host &&
            target.port == expected.port
    }

    // Replaces "{key}" placeholders in the path with the matching parameter values.
    private fun resolvePath(path: String, params: Map<String, String>): String =
        params.entries.fold(path) { acc, (k, v) -> acc.replace("{$k}", v) }

    /**
     * Returns the trimmed value of the first key whose value is not blank, e.g. group_id=" " and
     * target_id=" 9 " yield "9".
     */
    private fun Map<String, String>.param(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key ->
            this[key]?.trim()?.takeIf { it.isNotBlank() }
        }
}
