/*
 * Helpers behind AI form filling on the publish screen. They cover the unset-coordinate and
 * default-duration values, the text-plus-voice request and result types, a request builder that
 * trims text, a text merger that skips duplicates, and applyLocationFromAiText. That last function
 * turns an AI place name into coordinates in the background and reports back through callbacks.
 * The form calls buildAiTextVoiceFusionRequest before the AI request. On success it calls
 * appendActivityTextSemantically and then applyLocationFromAiText.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 无法定位时的默认坐标（0 表示未选择） */
internal const val activityDefaultLatitude = 0.0
/**
 * Together with the latitude, 0.0/0.0 is the pair that applyLocationFromAiText rejects as a
 * resolved location.
 */
internal const val activityDefaultLongitude = 0.0

/** AI 推算结束时间时默认的活动时长（小时） */
internal fun activityDefaultDurationHours(): Int = 2

/** 文字 + 语音融合填表的请求：文字输入、录音（WAV 的 Base64）以及当前的类型与地点。 */
data class AiTextVoiceFusionRequest(
    val textInput: String,
    val audioBase64: String,
    val activityType: String,
    val locationName: String,
)

/** 融合填表的结果：AI 整理出的活动文字与地点。 */
data class AiTextVoiceFillResult(
    val text: String,
    val location: String?,
)

/**
 * Only the text input and location name are trimmed. The audio and type pass through unchanged.
 */
internal fun buildAiTextVoiceFusionRequest(
    textInput: String,
    audioBase64: String,
    activityType: String,
    locationName: String,
): AiTextVoiceFusionRequest = AiTextVoiceFusionRequest(textInput.trim(), audioBase64, activityType, locationName.trim())

/**
 * 把新信息追加到已有文字：已包含的内容（或与标题相同）不重复追加，否则另起一行。
 */
internal fun appendActivityTextSemantically(existingText: String, newInfoText: String, confirmedTitle: String = ""): String {
    /**
     * Containment is a plain substring test on the trimmed texts. For example, existing "A\nB"
     * plus " B " returns the original unchanged, while adding "C" gives "A\nB\nC". An addition
     * equal to the title is also skipped.
     */
    val addition = newInfoText.trim()
    val existing = existingText.trim()
    if (addition.isEmpty() || existing.contains(addition) || addition == confirmedTitle) return existingText
    return if (existing.isEmpty()) addition else "$existing\n$addition"
}

/**
 * 按 AI 给出的地点（没有时用备用文字）查找活动地点：先匹配常用地址，再做地理编码。
 * 找不到时通过 [onFallbackFailure] 提示用户手动选择。
 */
internal fun applyLocationFromAiText(
    aiLocation: String?,
    fallbackText: String,
    mapPickerInput: String,
    defaultLatitude: Double,
    defaultLongitude: Double,
    context: Context,
    applyResolvedLocation: (ResolvedActivityLocation) -> Unit,
    onFallbackFailure: (String) -> Unit,
    onAiLocationResolved: (ResolvedActivityLocation) -> Unit,
) {
    // A non-blank AI location wins. Otherwise the trimmed fallback text is used, and if both are
    // blank the user is asked to pick manually.
    val venue = aiLocation?.trim().orEmpty().ifBlank { fallbackText.trim() }
    if (venue.isBlank()) {
        onFallbackFailure("未识别到活动地点，请手动选择")
        return
    }
    // The function returns before resolution finishes. Later results reach the callbacks on the
    // main thread.
    CoroutineScope(Dispatchers.Main).launch {
        val cached = ActivityCommonLocationsStore.load(context)
        // Any exception from the lookup becomes null and takes the failure path below.
        val resolved = runCatching { resolveActivityVenue(context, venue, cached) }.getOrNull()
        // A result is rejected when it is missing, fails hasValidActivityCoordinates, or equals
        // the default pair exactly. For example, 0.0/0.0 with the defaults above is treated as not
        // found.
        if (resolved == null || !hasValidActivityCoordinates(resolved.latitude, resolved.longitude) ||
            (resolved.latitude == defaultLatitude && resolved.longitude == defaultLongitude)
        ) {
            // Only the first 20 characters of the venue appear in the hint, which keeps long AI
            // text short in the message.
            onFallbackFailure("未能定位「${venue.take(20)}」，请在地图上选择")
            return@launch
        }
        applyResolvedLocation(resolved)
        // onAiLocationResolved runs only for results matched to a common location, after the
        // fields have already been applied.
        if (resolved.commonLocationId != null) onAiLocationResolved(resolved)
    }
}
