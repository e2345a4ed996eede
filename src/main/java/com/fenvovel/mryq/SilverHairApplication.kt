/*
 * Sets up the application process. Font-scale handling wraps the base context and is applied again
 * on every Resources lookup. On start-up it loads stored auth state and the API environment. Until
 * the user agrees to the privacy policy, JiGuang collection is switched off and the three AMap
 * SDKs are marked as shown but not agreed. AuthStorage.init has to run before that consent check,
 * because the check reads the stored consent flag.
 */
package com.fenvovel.mryq

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.util.Log
import cn.jiguang.api.utils.JCollectionAuth
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.utils.FontScaleContext

/**
 * 应用程序实例
 */
class SilverHairApplication : Application() {

    companion object {
        private const val TAG = "SilverHairApplication"
    }

    /**
     * JiGuang collection is switched off here whether or not consent was given, before onCreate
     * runs. A failure is only logged, so start-up continues.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(FontScaleContext.wrap(base))
        // 极光：先关闭自动采集
        runCatching { JCollectionAuth.setAuth(base, false) }
            .onFailure { Log.w(TAG, "JCollectionAuth.setAuth(false) in attachBaseContext failed: ${it.message}") }
    }

    /**
     * The font scale is applied again each time resources are requested, so callers get the
     * adjusted object and not the plain one from super.
     */
    override fun getResources(): Resources {
        return super.getResources().also { FontScaleContext.applyToResources(it, this) }
    }

    override fun onCreate() {
        super.onCreate()
        FontScaleContext.applyToContext(this)
        val startedAtMs = SystemClock.elapsedRealtime()

        AuthStorage.init(this)
        ApiEnvironment.init(this)
        markThirdPartyPrivacyNotAgreedYet()
    }

    /**
     * 当用户还没同意隐私政策时，先关闭极光自动采集，并在原生层把高德地图、高德搜索、高德定位
     * 三套 SDK 标记为"已展示隐私政策、尚未同意"。
     */
    private fun markThirdPartyPrivacyNotAgreedYet() {
        // Once consent has been recorded, none of the pre-consent marking below runs.
        if (AuthStorage.hasAgreedPrivacyPolicy()) return
        runCatching {
            // 1. 极光层：关掉自动收集
            JCollectionAuth.setAuth(this, false)
        }.onFailure {
            Log.w(TAG, "JCollectionAuth.setAuth(false) failed: ${it.message}")
        }
        // Each SDK gets show=true, contains=true, then agree=false. A JiGuang failure above does
        // not stop these calls, but one failing AMap call skips the AMap calls after it.
        runCatching {
            // 2. 高德地图 SDK
            MapsInitializer.updatePrivacyShow(this, true, true)
            MapsInitializer.updatePrivacyAgree(this, false)
            // 3. 高德搜索 SDK
            ServiceSettings.updatePrivacyShow(this, true, true)
            ServiceSettings.updatePrivacyAgree(this, false)
            // 4. 高德定位 SDK
            AMapLocationClient.updatePrivacyShow(this, true, true)
            AMapLocationClient.updatePrivacyAgree(this, false)
        }.onFailure {
            Log.w(TAG, "AMap pre-consent privacy mark failed: ${it.message}")
        }
    }

}
