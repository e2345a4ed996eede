/*
 * Writes share-flow diagnostics to Logcat under one tag, but every public method first checks
 * enabled(), which returns false, so nothing is logged until that body is changed. Each public
 * method logs one stage of the share flow: init-config, the share/create request, response or
 * error, the final URL chosen, and the consume probe. Most groups open with banner() and then
 * write one key = value line per field through log(). The methods do not depend on each other and
 * share only the Gson instance, so they can be called in any order.
 */
package com.fenvovel.mryq.share

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.fenvovel.mryq.api.login.AppInitConfigEndpoints
import com.fenvovel.mryq.api.share.ShareConsumeData
import com.fenvovel.mryq.api.share.ShareCreateData
import com.fenvovel.mryq.api.share.ShareCreateRequest
import com.fenvovel.mryq.network.ApiEnvironment

/**
 * **分享链路排错日志（由 [enabled] 控制，默认关闭）**
 *
 * 把疑似问题面全部串起来看：
 *  1. init-config 拉到的 endpoints（`endpoints.share_domain` 原始值 vs 最终生效的 `ShareConfig.shareDomain()`）
 *  2. share/create 请求体 & 返回的 data（title/desc/thumb/url/text.url/copy_text/qr_url）
 *  3. 当前 API 域上的 consume 探针（验证"这个 slug 在当前 API 是否可解析"）
 *  4. 最终拿来点开的 URL（验证落在正确域上）
 *
 * 全部用 Logcat `ShareDebug` banner 包住，单 TAG 单条 [Log.i]，便于一次 grep。
 */
object ShareDebugLog {

    /**
     * The single tag lets one Logcat filter capture every group.
     */
    private const val TAG = "ShareDebug"

    /** 默认关闭。排查前手动改成返回 true。 */
    fun enabled(): Boolean = false

    /**
     * Pretty printing makes each full-JSON dump a multi-line string inside a single Log.i entry.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    // ---- init-config --------------------------------------------------------

    fun initConfig(endpoints: AppInitConfigEndpoints?, rawShareDomain: String?) {
        // The guard runs before any string building or JSON serialization, so a disabled log costs
        // only this check.
        if (!enabled()) return
        banner("init-config")
        log("api_origin", ApiEnvironment.currentOrigin())
        // A null raw domain prints "<null>", while a blank one becomes "<empty>" in log(), which
        // keeps the two cases apart.
        log("endpoints.share_domain(raw)", rawShareDomain ?: "<null>")
        log("ShareConfig.shareDomain()(resolved)", ShareConfig.shareDomain())
        // When endpoints is null, no endpoints.json line is written.
        if (endpoints != null) log("endpoints.json", gson.toJson(endpoints))
    }

    fun initConfigError(message: String) {
        if (!enabled()) return
        log("init-config ERROR", message)
        // Logs whatever shareDomain() returns after the failure.
        log("fallback shareDomain", ShareConfig.shareDomain())
    }

    // ---- share/create -------------------------------------------------------

    fun createRequest(request: ShareCreateRequest) {
        if (!enabled()) return
        banner("share/create REQUEST")
        // The path is appended by plain concatenation, with no separator added.
        log("post_url", ApiEnvironment.baseUrl() + "share/create")
        log("body", gson.toJson(request))
    }

    fun createResponse(data: ShareCreateData) {
        if (!enabled()) return
        banner("share/create RESPONSE")
        log("data.slug", data.slug)
        log("data.url", data.url)
        // orEmpty() turns a missing nested object into "", which log() prints as "<empty>", so an
        // absent wechat block looks the same as blank fields.
        log("data.wechat.title", data.wechat?.title.orEmpty())
        log("data.wechat.desc", data.wechat?.desc.orEmpty())
        log("data.wechat.thumb", data.wechat?.thumb.orEmpty())
        log("data.wechat.url", data.wechat?.url.orEmpty())
        log("data.text.url", data.text?.url.orEmpty())
        log("data.text.copy_text", data.text?.copy_text.orEmpty())
        log("data.card.qr_url", data.card?.qr_url.orEmpty())
        log("full_json", gson.toJson(data))
    }

    fun createError(message: String) {
        if (!enabled()) return
        log("share/create ERROR", message)
    }

    // ---- resolved share url -------------------------------------------------

    /** 真正拿来开的是哪条 URL */
    fun resolvedUrl(url: String, source: String, slug: String) {
        if (!enabled()) return
        // An empty title still prints the header line, with nothing between the two runs of equals
        // signs.
        banner("")
        log("picked_from", source)
        log("slug", slug)
        log("final_url", url)
        log("share_domain", ShareConfig.shareDomain())
        log("api_origin", ApiEnvironment.currentOrigin())
    }

    // ---- consume 探针：验证 slug 在当前 API 能否解析 ------------------------

    fun consumeProbe(slug: String, result: ShareConsumeData) {
        if (!enabled()) return
        banner("consume 探针 OK (slug 在当前 API 可解析)")
        // The slug is appended as given, without URL encoding.
        log("get_url", ApiEnvironment.baseUrl() + "share/" + slug)
        log("scene", result.scene)
        log("target_type", result.target_type)
        log("target_id", result.target_id)
        log("referral_code", result.referral_code)
        log("full_json", gson.toJson(result))
    }

    fun consumeProbeError(slug: String, message: String) {
        if (!enabled()) return
        banner("consume 探针 FAIL (slug 在当前 API 不存在或接口报错)")
        log("get_url", ApiEnvironment.baseUrl() + "share/" + slug)
        log("error", message)
        log("hint",
            "若 final_url 域名与 api_origin 不一致，好友点开容易 404；若一致仍 404，请让后端确认 /s/:slug 落地页是否部署")
    }

    // ---- helpers ------------------------------------------------------------

    private fun banner(title: String) {
        // The empty line visually separates consecutive groups in Logcat.
        Log.i(TAG, "")
        Log.i(TAG, "==================== $title ====================")
    }

    private fun log(key: String, value: String?) {
        // Any blank value, for example "  ", is printed as "<empty>", the same as null.
        val v = value?.takeIf { it.isNotBlank() } ?: "<empty>"
        Log.i(TAG, "  $key = $v")
    }
}
