/*
 * Decides which domain share links use and turns share-creation responses into a final link.
 * refreshFromInitConfig reads the app-init response and passes its domain to updateShareDomain.
 * Until that yields a usable value, the current API environment origin is used, so building and
 * matching follow whichever domain is in effect at call time.
 */
package com.fenvovel.mryq.share

import com.fenvovel.mryq.api.login.LoginApiService
import com.fenvovel.mryq.api.share.ShareCreateData
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

/**
 * 分享链接配置：生成与校验使用 init 返回的 share_domain，无则用 [ApiEnvironment] 当前 origin。
 */
object ShareConfig {

    /**
     * Volatile so that a domain written by the suspend refresh on one thread is visible to callers
     * on other threads.
     */
    @Volatile
    private var shareDomain: String? = null

    /** 当前生效的分享域名：优先 init 返回的 share_domain，否则用当前 API 环境 origin */
    fun shareDomain(): String = shareDomain ?: ApiEnvironment.currentOrigin()

    /** 从 init 返回的 config.share_domain 更新一次。*/
    fun updateShareDomain(domain: String?) {
        // Null or blank input leaves the previous domain in place rather than clearing it.
        domain?.trim()?.takeIf { it.isNotBlank() }?.let { shareDomain = it }
    }

    /** 判断链接是否以当前分享域名开头（忽略大小写）。*/
    fun matchesShareUrl(url: String): Boolean {
        val normalized = url.trim()
        if (normalized.isBlank()) return false
        return normalized.startsWith(shareDomain(), ignoreCase = true)
    }

    /** 根据 slug 生成分享落页链接。*/
    fun buildShareUrl(slug: String): String {
        require(slug.isNotBlank()) { "slug is blank" }
        return "${shareDomain().trimEnd('/')}/s/${slug.trim()}"
    }

    /**
     * 优先取接口返回的 wechat.url 或 url，取不到时再用 share_domain + slug 拼接。
     */
    fun resolveShareUrl(data: ShareCreateData): String? = resolveShareUrlWithSource(data)?.url

    /** 返回解析后的 URL 及来源。 */
    fun resolveShareUrlWithSource(data: ShareCreateData): ResolvedShareUrl? {
        val slug = data.slug.trim()
        // Preference order is wechat.url, then data.url, then a link built from the slug, with
        // null only when all three are blank. Every result carries the trimmed slug, even when its
        // URL comes from the response.
        data.wechat?.url?.trim()?.takeIf { it.isNotBlank() }?.let {
            return ResolvedShareUrl(it, "wechat.url", slug)
        }
        data.url.trim().takeIf { it.isNotBlank() }?.let {
            return ResolvedShareUrl(it, "data.url", slug)
        }
        if (slug.isBlank()) return null
        return ResolvedShareUrl(buildShareUrl(slug), "share_domain + /s/ + slug", slug)
    }

    /**
     * 调用 app-init 接口刷新分享域名。
     */
    suspend fun refreshFromInitConfig() {
        val api = NetworkManager.create(LoginApiService::class.java)
        when (val result = safeApiCall { api.getAppInitConfig("android", "1.0.3") }) {
            is NetworkResult.Success -> {
                val endpoints = result.data?.endpoints
                val domain = endpoints?.share_domain
                updateShareDomain(domain)
                ShareDebugLog.initConfig(endpoints, domain)
            }
            is NetworkResult.Error -> {
                ShareDebugLog.initConfigError(result.exception.message ?: "unknown")
            }
        }
    }
}
