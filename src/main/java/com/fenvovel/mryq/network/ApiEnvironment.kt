/*
 * Chooses the backend origin that networking builds its URLs from, and keeps the chosen origin in
 * private shared preferences. Until init runs, prefs is null, so lookups fall back to the
 * mryq.origin system property or the default origin. currentOrigin tries the system property, then
 * a saved origin that is still in the server list, then a legacy env key, and finally the default.
 * setOrigin saves a listed origin and has NetworkManager rebuild Retrofit; baseUrl and originUrl
 * build their paths from the resolved origin.
 */
package com.fenvovel.mryq.network

import android.content.Context
import android.content.SharedPreferences

/**
 * 后端服务器地址配置，保留多地址候选，并可显示切换入口。
 */
object ApiEnvironment {
    // 显示地址切换入口
    const val SHOW_ENV_SELECTOR: Boolean = true

    private const val REMOTE = "http://203.0.113.10:8080"

    private val DEFAULT_ORIGIN = System.getProperty("mryq.origin") ?: ""

    private const val PROD = ""
    private const val TEST = ""
    private const val LOCAL = "http://192.168.110.147:8080"
    private const val LOCAL_216 = "http://192.168.110.216:8080"
    private const val KEY_ORIGIN = "origin"

    private const val PREF_NAME = "api_env_prefs"
    private var prefs: SharedPreferences? = null
    @get:JvmName("serverList")
    val servers = listOf(LOCAL, LOCAL_216, REMOTE, PROD, TEST)

    fun getServers(): List<String> = servers

    fun init(context: Context) {
        // Repeated calls do nothing, so the preferences opened on the first call stay in use and
        // the migration runs at most once per process.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        migrateReleaseOriginIfNeeded()
    }

    /**
     * 已保存的局域网地址或历史 env=LOCAL 时，清掉 origin 与 env，回到默认地址。
     */
    private fun migrateReleaseOriginIfNeeded() {
        val saved = prefs?.getString(KEY_ORIGIN, null)
        val legacyLocal = saved == LOCAL || saved == LOCAL_216
        val legacyEnv = prefs?.getString("env", null) == "LOCAL"
        // Either condition is enough to clear the saved values. Both keys are removed together so
        // that resolution falls through to the default origin.
        if (!legacyLocal && !legacyEnv) return
        prefs?.edit()
            ?.remove(KEY_ORIGIN)
            ?.remove("env")
            ?.apply()
    }

    fun defaultOrigin(): String = DEFAULT_ORIGIN

    fun currentOrigin(): String {
        System.getProperty("mryq.origin")?.let { return it }
        val saved = prefs?.getString(KEY_ORIGIN, null)
        // A saved origin that is no longer listed is ignored, so resolution falls through to the
        // env key; for example, env "REMOTE" still resolves to REMOTE.
        if (saved != null && servers.contains(saved)) return saved
        return when (prefs?.getString("env", null)) {
            "LOCAL" -> LOCAL
            "REMOTE" -> REMOTE
            "PROD" -> PROD
            "TEST" -> TEST
            else -> DEFAULT_ORIGIN
        }
    }

    fun setOrigin(origin: String) {
        // An unlisted origin is silently ignored, which leaves the saved choice and Retrofit
        // untouched.
        if (!servers.contains(origin)) return
        prefs?.edit()
            ?.putString(KEY_ORIGIN, origin)
            ?.remove("env")
            ?.apply()
        NetworkManager.invalidateRetrofit()
    }

    /** Retrofit/OkHttp 使用的根路径（末尾带 /）。 */
    fun baseUrl(): String = currentOrigin().trimEnd(*charArrayOf()) + "/api/v1/"

    /** 站点根路径（末尾带 /）。 */
    fun originUrl(): String = currentOrigin().trimEnd(*charArrayOf()) + "/"

    fun isEnvSelectorVisible(): Boolean = SHOW_ENV_SELECTOR

    /** 地址对应的环境，设置页按 [displayName] 显示。 */
    enum class Env(val displayName: String) { LOCAL("本地"), REMOTE("远程"), PROD("正式"), TEST("测试") }

    /** 当前环境：优先取保存的 env，否则按当前地址判断，默认地址算正式环境。 */
    val env: Env
        get() = prefs?.getString("env", null)?.let { name -> Env.entries.firstOrNull { it.name == name } }
            ?: when (currentOrigin()) {
                // Reached only when no saved env name matches an Env entry; both LAN addresses map
                // to LOCAL.
                LOCAL, LOCAL_216 -> Env.LOCAL
                REMOTE -> Env.REMOTE
                else -> Env.PROD
            }

    /** 正式环境下单地址（assets/config.properties 的 createOrderUrl）；本工程未带该配置，为空。 */
    val createOrderUrl: String = ""
}
