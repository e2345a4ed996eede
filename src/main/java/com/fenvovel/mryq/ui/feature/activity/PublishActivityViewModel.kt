/*
 * Backs the activity-publishing screen. On creation it loads category tags into a StateFlow. Its
 * methods transcribe a recorded WAV, ask the repository for an AI draft from text, merge typed
 * text with speech into a draft, and submit the finished activity. Each action runs in
 * viewModelScope and reports through a callback, while the Compose-observed busy flags make a
 * repeat call return silently until the first one finishes. recognizeActivityInfo and
 * aiAutoFillFromTextVoice share isAiLoading, so only one AI request of either kind runs at a time.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.api.interest.ActivityCategoryTag
import com.fenvovel.mryq.api.interest.InterestApiService
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.VoiceTranscribeApi
import com.fenvovel.mryq.network.businessCode
import com.fenvovel.mryq.network.errorMessage
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PublishActivityViewModel : ViewModel() {
    private val repository = ActivityRemoteRepository()
    private val interestApiService = NetworkManager.create(InterestApiService::class.java)
    private val gson = Gson()
    /**
     * These busy flags can only be changed inside this class, and each one is reset in a finally
     * block so that a failure never leaves it stuck at true.
     */
    var isLoading by mutableStateOf(false)
        private set
    var isAiLoading by mutableStateOf(false)
        private set
    var isTranscribing by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** 语音录入的状态；录音启动失败时为 ERROR */
    enum class Status { IDLE, ERROR }
    val status = mutableStateOf(Status.IDLE)

    private val _tags = MutableStateFlow<List<ActivityCategoryTag>>(emptyList())
    /**
     * This is a read-only view of _tags. It stays empty until the fetch succeeds, and it remains
     * empty if the fetch fails.
     */
    val tags: StateFlow<List<ActivityCategoryTag>> = _tags

    init {
        loadActivityCategories()
    }

    private fun loadActivityCategories() {
        viewModelScope.launch {
            try {
                val response = interestApiService.getActivityCategoryTags()
                // Only code 200 replaces the list, and null data becomes an empty list. Any other
                // code leaves the current value in place.
                if (response.code == 200) {
                    _tags.value = response.data ?: emptyList()
                }
            } catch (e: Exception) {
                // A failed fetch is only logged; nothing here retries it.
                Log.e("PublishActivityViewModel", "Failed to fetch tags", e)
            }
        }
    }

    fun transcribeAudioFile(file: File, onResult: (String?, String?) -> Unit) {
        // While a transcription is running, a second call returns without ever invoking its
        // callback.
        if (isTranscribing) return
        viewModelScope.launch {
            isTranscribing = true
            try {
                val text = VoiceTranscribeApi.transcribeWavFile(file)
                // The callback receives (text, null) on success and (null, message) on failure.
                onResult(text, null)
            } catch (e: Exception) {
                Log.e("PublishActivityViewModel", "语音转文字异常", e)
                onResult(null, e.message ?: "语音转文字网络错误")
            } finally {
                isTranscribing = false
                // The file is deleted after the callback runs, whether or not transcription
                // succeeded, so callers must not reuse it afterwards.
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    fun recognizeActivityInfo(
        text: String,
        onResult: (draft: JsonElement?, error: String?, code: Int?) -> Unit,
    ) {
        if (isAiLoading) return
        // Input is trimmed first, so whitespace-only text such as "   " is rejected right away
        // without a network call.
        val normalizedText = text.trim()
        if (normalizedText.isBlank()) {
            onResult(null, "活动描述不能为空", null)
            return
        }

        viewModelScope.launch {
            isAiLoading = true
            try {
                when (val result = repository.generateActivityAiDraft(normalizedText)) {
                    is NetworkResult.Success -> {
                        val draft = result.data.draft
                        if (draft != null) {
                            Log.d("PublishActivityViewModel", "AI 草稿生成成功: $draft")
                            onResult(draft, null, null)
                        } else {
                            onResult(null, "未能生成活动草稿", null)
                        }
                    }
                    is NetworkResult.Error -> {
                        val userMessage = result.errorMessage()
                        Log.e("PublishActivityViewModel", "AI 草稿生成失败", result.exception)
                        // Negative business codes are turned into null. For example, -1 becomes
                        // null and 4001 is passed through unchanged.
                        onResult(null, userMessage, result.businessCode().takeIf { it >= 0 })
                    }
                }
            } catch (e: Exception) {
                val userMessage = e.message ?: "AI 识别网络错误"
                Log.e("PublishActivityViewModel", "AI 识别异常", e)
                onResult(null, userMessage, null)
            } finally {
                isAiLoading = false
            }
        }
    }

    fun createActivity(
        request: CreateActivityRequest, 
        onResult: (success: Boolean, message: String, activityId: String?, code: Int?) -> Unit
    ) {
        // A duplicate submit while a create is in flight is dropped with no callback.
        if (isLoading) return
        
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            
            try {
                val result = repository.createActivity(request)
                Log.d("PublishActivityViewModel", "创建活动请求完成，结果: $result")
                
                when (result) {
                    is NetworkResult.Success -> {
                        Log.d("PublishActivityViewModel", "创建活动成功")
                        // The activity id may still be null on success if the response carries no
                        // id in a form the parser recognises.
                        onResult(true, "活动创建成功", parseCreatedActivityId(result.data), null)
                    }
                    is NetworkResult.Error -> {
                        val userMessage = result.errorMessage()
                        Log.e("PublishActivityViewModel", "创建活动失败，错误: $userMessage")
                        onResult(false, userMessage, null, result.businessCode().takeIf { it >= 0 })
                    }
                }
            } catch (e: Exception) {
                val userMessage = e.message ?: "网络错误，请稍后重试"
                Log.e("PublishActivityViewModel", "创建活动异常", e)
                onResult(false, userMessage, null, null)
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * 文字 + 语音融合填表：录音先转文字，与输入文字合并后交给 AI 生成活动草稿。
     * 结果回调 (data, null)；失败回调 (null, 错误信息)。
     */
    fun aiAutoFillFromTextVoice(
        request: AiTextVoiceFusionRequest,
        defaultActivityType: String,
        activityTypeList: List<String>,
        registrationRequirementOptions: List<String>,
        descriptionOptions: List<String>,
        feeDescriptionOptions: List<String>,
        defaultDurationHours: Int,
        onResult: (AiTextVoiceFillResult?, String?) -> Unit,
    ) {
        if (isAiLoading) return
        viewModelScope.launch {
            isAiLoading = true
            try {
                // Malformed Base64 throws here, and the general catch below reports it to the
                // caller.
                val audio = android.util.Base64.decode(request.audioBase64, android.util.Base64.NO_WRAP)
                val file = File.createTempFile("fusion_", ".wav").apply { writeBytes(audio) }
                val spoken = try {
                    VoiceTranscribeApi.transcribeWavFile(file)
                } catch (e: IllegalStateException) {
                    // No speech is not a failure: the typed text alone still fills the draft.
                    if (e.message == "语音识别结果为空") "" else throw e
                } finally {
                    // The temp file is removed whether or not transcription throws.
                    file.delete()
                }
                // Blank parts are dropped before joining. Typed "hike" with empty speech gives
                // "hike", and two non-blank parts are joined by a newline.
                val des = listOf(request.textInput, spoken).filter { it.isNotBlank() }.joinToString("\n")
                if (des.isBlank()) {
                    onResult(null, "没有识别到语音内容")
                    // Returning from the coroutine still runs the finally block, which clears
                    // isAiLoading.
                    return@launch
                }
                // The type is sent only when it differs from the default and appears in
                // activityTypeList; otherwise it is omitted from the prompt.
                val type = request.activityType.takeIf { it != defaultActivityType && it in activityTypeList }
                // The prompt is built from description, optional type line and optional location
                // line. For example, des "hike", type "Sports" and a blank location give
                // "hike\n活动类型：Sports".
                val prompt = listOfNotNull(des, type?.let { "活动类型：$it" }, request.locationName.takeIf { it.isNotBlank() }?.let { "地点：$it" })
                    .joinToString("\n")
                when (val result = repository.generateActivityAiDraft(prompt)) {
                    is NetworkResult.Success -> {
                        val draft = result.data.draft
                        if (draft == null) {
                            onResult(null, "未能生成活动草稿")
                        } else {
                            val payload = AiFilledActivityPayload.fromDraft(draft)
                            // The draft's description is used when present. If it is missing, the
                            // combined input text is shown instead.
                            onResult(AiTextVoiceFillResult(text = payload.description ?: des, location = payload.location), null)
                        }
                    }
                    is NetworkResult.Error -> onResult(null, result.errorMessage())
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled viewModelScope is not reported to
                // the user as an error.
                throw e
            } catch (e: Exception) {
                Log.e("PublishActivityViewModel", "AI 语音录入异常", e)
                onResult(null, e.message ?: "AI 语音录入失败")
            } finally {
                isAiLoading = false
            }
        }
    }

    // The id comes back either as a bare value or inside an object under one of several keys.
    private fun parseCreatedActivityId(data: JsonElement?): String? {
        if (data == null || data.isJsonNull) return null
        return try {
            when {
                // A primitive is read as a string, so number 42 yields "42" and a blank string
                // yields null.
                data.isJsonPrimitive -> data.asString.takeIf { it.isNotBlank() }
                data.isJsonObject -> {
                    val obj = data.asJsonObject
                    // Keys are tried in this order, and the first non-null, non-blank value wins.
                    // For example, {"id":"","activityId":"42"} gives "42".
                    listOf("activity_id", "id", "activityId").firstNotNullOfOrNull { key ->
                        obj.get(key)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
                    }
                }
                else -> null
            }
        } catch (e: Throwable) {
            // Any read failure yields null for the whole lookup. For instance, an object under
            // activity_id throws on asString before "id" is tried.
            null
        }
    }
}
