/*
 * Runs one-time SDK setup (API environment, AMap privacy consent, JPush, WeChat registration) only
 * after the user has agreed to the privacy policy, and puts clipboard reads behind the same
 * consent. init uses a volatile flag with double-checked locking, so callers on several threads
 * run the setup once. If consent is missing, init returns without setting the flag, so a later
 * call made after agreement still does the setup. Failures in the AMap, WeChat and clipboard steps
 * are logged and ignored.
 */
package com.talsatec.silverhair.init

import android.content.Context
import android.util.Log
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.share.ShareClipboardReader
import com.talsatec.silverhair.manager.JPushManager

object DeferredAppInitializer {
    private const val TAG = "DeferredAppInitializer"

    /**
     * Volatile makes the write inside the lock visible to the unlocked fast-path check on other
     * threads.
     */
    @Volatile
    private var initialized: Boolean = false

    val isInitialized: Boolean
        get() = initialized

    fun init(context: Context) {
        // Consent is checked before the flag, so a call made before agreement leaves initialized
        // false and a later call still runs.
        if (!AuthStorage.hasAgreedPrivacyPolicy()) {
            Log.d(TAG, "skip deferred init: privacy policy not agreed")
            return
        }
        if (initialized) return
        synchronized(this) {
            // Checked again under the lock because another thread may have finished setup between
            // the first check and taking the lock.
            if (initialized) return
            // The application context is handed on so SDKs that keep it do not hold an Activity.
            val appContext = context.applicationContext
            ApiEnvironment.init(appContext)
            initAmapPrivacy(appContext)
            initJPush(appContext)
            initWeChat(appContext)
            // Set only after every step returns, so an exception from ApiEnvironment.init or
            // JPushManager.init leaves it false and a later call tries again.
            initialized = true
            Log.d(TAG, "deferred SDK init finished")
        }
    }

    /**
     * Returns null without consent; otherwise it returns the reader's result, or null if reading
     * throws.
     */
    fun readShareClipboardIfAllowed(context: Context): String? {
        if (!AuthStorage.hasAgreedPrivacyPolicy()) return null
        return readShareClipboard(context)
    }

    /**
     * Marks the privacy notice as shown and agreed for each AMap component: maps, search services
     * and location.
     */
    private fun initAmapPrivacy(context: Context) {
        try {
            MapsInitializer.updatePrivacyShow(context, true, true)
            MapsInitializer.updatePrivacyAgree(context, true)
            ServiceSettings.updatePrivacyShow(context, true, true)
            ServiceSettings.updatePrivacyAgree(context, true)
            AMapLocationClient.updatePrivacyShow(context, true, true)
            AMapLocationClient.updatePrivacyAgree(context, true)
        } catch (e: Exception) {
            Log.w(TAG, "AMap privacy init failed: ${e.message}")
        }
    }

    private fun initJPush(context: Context) {
        JPushManager.init(context, false)
    }

    private fun initWeChat(context: Context) {
        runCatching {
            WXAPIFactory.createWXAPI(
                context,
                "YOUR_WECHAT_APP_ID",
                true
            ).registerApp("YOUR_WECHAT_APP_ID")
        }.onFailure {
            Log.w(TAG, "WeChat init failed: ${it.message}")
        }
    }

    private fun readShareClipboard(context: Context): String? {
        return try {
            ShareClipboardReader.readFromClipboard(context)
        } catch (e: Exception) {
            Log.w(TAG, "clipboard read failed: ${e.message}")
            null
        }
    }
}
