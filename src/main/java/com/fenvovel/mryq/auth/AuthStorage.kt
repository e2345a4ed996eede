/*
 * Keeps the login session, profile fields, last known location, pending invite and share values
 * and one-time flags in one private SharedPreferences file, shared through a process-wide
 * singleton. init must run first: until then prefs is null, so every save does nothing and every
 * getter returns null, false or 0. Writes use apply(), so later reads in this process see them at
 * once while the disk write happens in the background. saveUserInfo stores the raw user JSON and
 * then copies chosen fields into their own keys. clearSession drops only the session and profile
 * keys, while clearAll empties the whole file.
 */
package com.fenvovel.mryq.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

object AuthStorage {
    private const val PREF_NAME = "auth_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_USER_JSON = "user_json"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_AVATAR = "user_avatar"
    private const val KEY_USER_NICKNAME = "user_nickname"
    private const val KEY_PET_URL = "pet_url"
    private const val KEY_JPUSH_REG_ID = "jpush_reg_id"
    private const val KEY_LAST_LAT = "last_lat"
    private const val KEY_LAST_LNG = "last_lng"
    private const val KEY_LAST_PROVINCE = "last_province"
    private const val KEY_LAST_CITY = "last_city"
    private const val KEY_LAST_LOC_TIME = "last_loc_time"
    private const val KEY_PENDING_INVITE_CODE = "pending_invite_code"
    private const val KEY_PENDING_SHARE_SLUG = "pending_share_slug"
    private const val KEY_DID_READ_INVITE_CODE = "did_read_invite_code"
    private const val KEY_PRIVACY_POLICY_AGREED = "privacy_policy_agreed"
    private const val KEY_HOME_INTEREST_PICKER_HANDLED = "home_interest_picker_handled"
    private const val KEY_HOME_CHAT_SESSION_ID = "home_chat_session_id"
    private const val KEY_HOME_INTEREST_TAGS_CACHE = "home_interest_tags_cache"

    /**
     * Only the resolveLatLng methods use these, when getLastLatLng finds nothing. They are held as
     * text so resolveLatLngStrings can return them as they are.
     */
    private const val DEFAULT_LAT = "28.69057082888143"
    private const val DEFAULT_LNG = "115.84314341727867"

    /**
     * Nullable so that calls made before init are no-ops instead of crashes.
     */
    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null

    fun init(context: Context) {
        // Only the first call has any effect, so later calls keep the first context and
        // preferences instance. The application context is stored so the singleton never holds on
        // to an Activity.
        if (prefs != null) return
        val app = context.applicationContext
        appContext = app
        prefs = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns null until init has run.
     */
    internal fun applicationContext(): Context? = appContext

    fun saveToken(token: String) {
        prefs?.edit()?.putString(KEY_TOKEN, token)?.apply()
    }

    fun getToken(): String? = prefs?.getString(KEY_TOKEN, null)

    fun saveRefreshToken(token: String) {
        prefs?.edit()?.putString(KEY_REFRESH_TOKEN, token)?.apply()
    }

    fun getRefreshToken(): String? = prefs?.getString(KEY_REFRESH_TOKEN, null)

    fun saveUserJson(userJson: String) {
        // Only the length is logged, not the JSON itself.
        Log.d("AuthStorage", "Saving userJson (${userJson.length} chars)")
        prefs?.edit()?.putString(KEY_USER_JSON, userJson)?.apply()
    }

    fun getUserJson(): String? = prefs?.getString(KEY_USER_JSON, null)

    /**
     * The raw JSON is stored before the fields are copied out. A field that is missing or blank
     * leaves its old stored value in place. For example, {"user_id":"42","nickname":""} updates
     * the user id to "42" and keeps the previous nickname.
     */
    fun saveUserInfo(userInfoJson: String) {
        saveUserJson(userInfoJson)
        syncProfileFieldsFromJson(userInfoJson)
    }

    fun getUserInfo(): String? = getUserJson()

    // Copies non-blank profile fields from the user JSON into their own keys; parse errors are ignored.
    private fun syncProfileFieldsFromJson(userInfoJson: String) {
        runCatching {
            val json = JSONObject(userInfoJson)
            json.optString("user_id").takeIf { it.isNotBlank() }?.let { saveUserId(it) }
            json.optString("nickname").takeIf { it.isNotBlank() }?.let { saveNickname(it) }
            json.optString("avatar").takeIf { it.isNotBlank() }?.let { saveAvatar(it) }
            json.optString("pet_url").takeIf { it.isNotBlank() }?.let { savePetUrl(it) }
        }
    }

    fun saveUserId(userId: String) {
        prefs?.edit()?.putString(KEY_USER_ID, userId)?.apply()
    }

    fun getUserId(): String? = prefs?.getString(KEY_USER_ID, null)

    /**
     * A null argument to putString removes the key, so saving null clears the avatar. The same
     * holds for the nickname, pet URL and JPush id setters below.
     */
    fun saveAvatar(avatar: String?) {
        prefs?.edit()?.putString(KEY_USER_AVATAR, avatar)?.apply()
    }

    fun getAvatar(): String? = prefs?.getString(KEY_USER_AVATAR, null)

    fun saveNickname(nickname: String?) {
        prefs?.edit()?.putString(KEY_USER_NICKNAME, nickname)?.apply()
    }

    fun getNickname(): String? = prefs?.getString(KEY_USER_NICKNAME, null)

    fun savePetUrl(url: String?) {
        prefs?.edit()?.putString(KEY_PET_URL, url)?.apply()
    }

    fun getPetUrl(): String? = prefs?.getString(KEY_PET_URL, null)

    fun saveJPushRegId(regId: String?) {
        prefs?.edit()?.putString(KEY_JPUSH_REG_ID, regId)?.apply()
    }

    fun getJPushRegId(): String? = prefs?.getString(KEY_JPUSH_REG_ID, null)

    /**
     * The timestamp is refreshed on every call. A null or blank province or city is skipped, so
     * the previously stored one stays paired with the new coordinates.
     */
    fun saveLastLatLng(lat: Double, lng: Double, province: String? = null, city: String? = null) {
        prefs?.edit()?.apply {
            putString(KEY_LAST_LAT, lat.toString())
            putString(KEY_LAST_LNG, lng.toString())
            putLong(KEY_LAST_LOC_TIME, System.currentTimeMillis())
            province?.takeIf { it.isNotBlank() }?.let { putString(KEY_LAST_PROVINCE, it.trim()) }
            city?.takeIf { it.isNotBlank() }?.let { putString(KEY_LAST_CITY, it.trim()) }
            apply()
        }
    }

    fun getLastProvince(): String? =
        prefs?.getString(KEY_LAST_PROVINCE, null)?.trim()?.takeIf { it.isNotBlank() }

    fun getLastCity(): String? =
        prefs?.getString(KEY_LAST_CITY, null)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Both values must be present and parse as numbers. If either one is missing or invalid, the
     * result is null rather than a partial pair.
     */
    fun getLastLatLng(): Pair<Double, Double>? {
        val lat = prefs?.getString(KEY_LAST_LAT, null)?.toDoubleOrNull() ?: return null
        val lng = prefs?.getString(KEY_LAST_LNG, null)?.toDoubleOrNull() ?: return null
        return lat to lng
    }

    // Falls back to the default coordinates when no location has been cached.
    fun resolveLatLngStrings(): Pair<String, String> {
        val cached = getLastLatLng()
        return if (cached != null) {
            // Cached values are re-rendered with Double.toString, so 28.5 becomes "28.5". The
            // exact text that was stored is not returned.
            cached.first.toString() to cached.second.toString()
        } else {
            DEFAULT_LAT to DEFAULT_LNG
        }
    }

    fun resolveLatLngDoubles(): Pair<Double, Double> {
        val (lat, lng) = resolveLatLngStrings()
        return lat.toDouble() to lng.toDouble()
    }

    /**
     * A result of 0 means no location was ever saved, or init has not run.
     */
    fun getLastLocationTimeMillis(): Long =
        prefs?.getLong(KEY_LAST_LOC_TIME, 0L) ?: 0L

    fun savePendingInviteCode(code: String) {
        prefs?.edit()?.putString(KEY_PENDING_INVITE_CODE, code)?.apply()
    }

    fun getPendingInviteCode(): String? = prefs?.getString(KEY_PENDING_INVITE_CODE, null)

    fun clearPendingInviteCode() {
        prefs?.edit()?.remove(KEY_PENDING_INVITE_CODE)?.apply()
    }

    fun savePendingShareSlug(slug: String) {
        prefs?.edit()?.putString(KEY_PENDING_SHARE_SLUG, slug)?.apply()
    }

    fun getPendingShareSlug(): String? = prefs?.getString(KEY_PENDING_SHARE_SLUG, null)

    fun clearPendingShareSlug() {
        prefs?.edit()?.remove(KEY_PENDING_SHARE_SLUG)?.apply()
    }

    /**
     * A one-way flag. Nothing here resets it except clearAll.
     */
    fun markDidReadInviteCode() {
        prefs?.edit()?.putBoolean(KEY_DID_READ_INVITE_CODE, true)?.apply()
    }

    fun didReadInviteCode(): Boolean = prefs?.getBoolean(KEY_DID_READ_INVITE_CODE, false) ?: false

    fun setPrivacyPolicyAgreed(agreed: Boolean) {
        prefs?.edit()?.putBoolean(KEY_PRIVACY_POLICY_AGREED, agreed)?.apply()
    }

    /**
     * Reads false until setPrivacyPolicyAgreed(true) runs. clearSession keeps the stored value.
     */
    fun hasAgreedPrivacyPolicy(): Boolean = prefs?.getBoolean(KEY_PRIVACY_POLICY_AGREED, false) ?: false

    fun markHomeInterestPickerHandled() {
        prefs?.edit()?.putBoolean(KEY_HOME_INTEREST_PICKER_HANDLED, true)?.apply()
    }

    fun hasHandledHomeInterestPicker(): Boolean =
        prefs?.getBoolean(KEY_HOME_INTEREST_PICKER_HANDLED, false) ?: false

    /**
     * Stored text is trimmed on the way out, and a blank value is treated as absent.
     */
    fun getHomeChatSessionId(): String? =
        prefs?.getString(KEY_HOME_CHAT_SESSION_ID, null)?.trim()?.takeIf { it.isNotBlank() }

    // A null or blank id removes the stored session id.
    fun saveHomeChatSessionId(sessionId: String?) {
        // For example, "  abc " is stored as "abc", while null or "   " removes the key.
        val normalized = sessionId?.trim().orEmpty()
        prefs?.edit()?.apply {
            if (normalized.isBlank()) {
                remove(KEY_HOME_CHAT_SESSION_ID)
            } else {
                putString(KEY_HOME_CHAT_SESSION_ID, normalized)
            }
            apply()
        }
    }

    /**
     * A blank cache reads as null. The setter below stores its text without checking it.
     */
    fun getCachedHomeInterestTags(): String? =
        prefs?.getString(KEY_HOME_INTEREST_TAGS_CACHE, null)?.takeIf { it.isNotBlank() }

    fun setCachedHomeInterestTags(json: String) {
        prefs?.edit()?.putString(KEY_HOME_INTEREST_TAGS_CACHE, json)?.apply()
    }

    // 属性形式的读取，读写同一份存储。JVM 名另取，避免与上面的 getXxx() 冲突。
    val token: String? @JvmName("tokenProperty") get() = getToken()
    /**
     * Each property reads through the matching getter, so it follows the same before-init and null
     * rules.
     */
    val refreshToken: String? @JvmName("refreshTokenProperty") get() = getRefreshToken()
    val userId: String? @JvmName("userIdProperty") get() = getUserId()
    val avatar: String? @JvmName("avatarProperty") get() = getAvatar()
    val nickname: String? @JvmName("nicknameProperty") get() = getNickname()
    val petUrl: String? @JvmName("petUrlProperty") get() = getPetUrl()
    val userInfo: String? @JvmName("userInfoProperty") get() = getUserInfo()
    val lastLatLng: Pair<Double, Double>? @JvmName("lastLatLngProperty") get() = getLastLatLng()

    // A null value removes the cached tags.
    var cachedHomeInterestTags: String?
        @JvmName("cachedHomeInterestTagsProperty") get() = getCachedHomeInterestTags()
        @JvmName("cachedHomeInterestTagsPropertySet") set(value) {
            if (value == null) {
                prefs?.edit()?.remove(KEY_HOME_INTEREST_TAGS_CACHE)?.apply()
            } else {
                setCachedHomeInterestTags(value)
            }
        }

    /**
     * Same effect as setPrivacyPolicyAgreed and writes the same key.
     */
    fun setHasAgreedPrivacyPolicy(agreed: Boolean) = setPrivacyPolicyAgreed(agreed)

    /**
     * Keeps the JPush id, location, pending invite code and share slug, the one-time flags and the
     * cached interest tags. Only the token, the user data and the chat session id are dropped.
     */
    fun clearSession() {
        prefs?.edit()?.apply {
            remove(KEY_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_USER_JSON)
            remove(KEY_USER_ID)
            remove(KEY_USER_AVATAR)
            remove(KEY_USER_NICKNAME)
            remove(KEY_PET_URL)
            remove(KEY_HOME_CHAT_SESSION_ID)
            apply()
        }
    }

    fun clearAll() {
        // Also resets the privacy agreement and the one-time flags, which then read as false.
        prefs?.edit()?.clear()?.apply()
    }

    /**
     * Despite its name, this delegates to clearSession, not clearAll.
     */
    @Deprecated("Use clearSession() for logout or clearAll() for full reset", ReplaceWith("clearSession()"))
    fun clear() {
        clearSession()
    }
}
