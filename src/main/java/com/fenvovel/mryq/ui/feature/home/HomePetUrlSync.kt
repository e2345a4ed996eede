/*
 * Gets the pet page URL from the init-config endpoint. A non-blank result is saved through
 * AuthStorage and returned. Otherwise the caller gets the trimmed value AuthStorage already holds.
 * On every successful response, refreshFromInitConfig also passes share_domain to ShareConfig,
 * even when pet_url is missing. cachedPetUrl is the fallback for both the empty-field path and the
 * failed-call path.
 */
package com.fenvovel.mryq.ui.feature.home

import android.content.Context
import com.fenvovel.mryq.api.login.LoginApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.share.ShareConfig
import com.fenvovel.mryq.utils.CustomToast

/** Fetches pet_url from the app init config and caches it; falls back to the cached value. */
object HomePetUrlSync {

    /**
     * A blank or whitespace-only stored value counts as absent, so callers get either a trimmed
     * non-empty string or null.
     */
    fun cachedPetUrl(): String? =
        AuthStorage.getPetUrl()?.trim()?.takeIf { it.isNotBlank() }

    suspend fun refreshFromInitConfig(
        context: Context,
        showErrorIfMissing: Boolean = false
    ): String? {
        val api = NetworkManager.create(LoginApiService::class.java)
        return when (val r = safeApiCall { api.getAppInitConfig("android", "1.0.3") }) {
            is NetworkResult.Success -> {
                val data = r.data
                ShareConfig.updateShareDomain(data?.endpoints?.share_domain)
                val petUrl = data?.endpoints?.pet_url.orEmpty().trim()
                // When pet_url is missing, nothing is overwritten, so a URL saved earlier stays
                // available.
                if (petUrl.isNotBlank()) {
                    AuthStorage.savePetUrl(petUrl)
                    petUrl
                } else {
                    if (showErrorIfMissing) {
                        CustomToast.failure(context, "配置接口未返回 pet_url")
                    }
                    cachedPetUrl()
                }
            }
            is NetworkResult.Error -> {
                // The failure toast appears only when no cached URL exists, so a failed refresh
                // stays silent while an older value can still be used.
                if (showErrorIfMissing && cachedPetUrl().isNullOrBlank()) {
                    CustomToast.failure(context, r.exception.message ?: "获取配置失败")
                }
                cachedPetUrl()
            }
        }
    }
}
