/*
 * Sends recorded audio to the cloud ASR service and returns the recognised text. Every request
 * needs the stored login token: binary uploads carry it as a Bearer header, and the WebSocket
 * request carries it only in the URL query. transcribeWavFile posts the whole file on the IO
 * dispatcher, maps HTTP failures to messages, then parses the JSON envelope.
 */
package com.fenvovel.mryq.network

import com.fenvovel.mryq.auth.AuthStorage
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 云端语音识别（REST / WebSocket）。
 */
object VoiceTranscribeApi {
    /**
     * Shared by every call here; reads and writes may each take up to 60 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    val BINARY_WAV_URL: String get() = VoiceServiceConfig.asrBinaryWavUrl()
    val BINARY_RAW_URL: String get() = VoiceServiceConfig.asrBinaryRawUrl()
    /**
     * Reading this property throws when no token is stored, because it calls requireToken.
     */
    val WS_URL: String get() = VoiceServiceConfig.asrWebSocketUrl(requireToken())

    /**
     * A token that is null, or empty after trimming, raises IllegalStateException asking the user
     * to log in.
     */
    fun requireToken(): String =
        AuthStorage.getToken()?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("请先登录后再使用语音识别")

    fun authorize(builder: Request.Builder): Request.Builder {
        builder.header("Authorization", "Bearer ${requireToken()}")
        return builder
    }

    fun buildBinaryRequest(bytes: ByteArray, url: String = BINARY_WAV_URL): Request {
        val body = bytes.toRequestBody("application/octet-stream".toMediaType())
        return authorize(Request.Builder().url(url).post(body)).build()
    }

    fun buildWebSocketRequest(): Request {
        val token = requireToken()
        return Request.Builder()
            .url(VoiceServiceConfig.asrWebSocketUrl(token))
            .build()
    }

    /**
     * Only code 200 passes; a missing code reads as -1. Missing data or no_speech set to true give
     * an empty string.
     */
    fun parseTextResponse(raw: String): String {
        val json = JSONObject(raw)
        val code = json.optInt("code", -1)
        if (code != 200) {
            throw IllegalStateException(json.optString("message", "ASR failed: $code"))
        }
        val data = json.optJSONObject("data") ?: return ""
        if (data.optBoolean("no_speech", false)) return ""
        return data.optString("text") ?: ""
    }

    suspend fun transcribeWavFile(file: File): String = withContext(Dispatchers.IO) {
        // A missing file, or one of zero length, fails before any token check or network call.
        if (!file.exists() || file.length() <= 0) {
            throw IllegalStateException("录音文件不存在或为空")
        }
        val request = buildBinaryRequest(file.readBytes())
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw voiceHttpError(response.code, body)
            val text = parseTextResponse(body)
            if (text.isBlank()) throw IllegalStateException("语音识别结果为空")
            text
        }
    }

    private fun voiceHttpError(code: Int, body: String): IllegalStateException {
        // The message comes from a non-blank JSON message field, then the raw body, then "HTTP
        // <code>"; 401 and 503 get fixed texts instead.
        val serverMessage = runCatching { JSONObject(body).optString("message") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: body.ifBlank { "HTTP $code" }
        return when (code) {
            401 -> IllegalStateException("登录已失效，请重新登录")
            503 -> IllegalStateException("语音服务繁忙，请稍后重试")
            else -> IllegalStateException(serverMessage)
        }
    }
}
