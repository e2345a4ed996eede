/*
 * Calls a text-to-speech HTTP service through one shared OkHttp client. synthesize posts a JSON
 * payload and returns the raw audio bytes, and fetchVoices parses a JSON envelope into
 * TtsVoiceItem values. Both calls switch to the IO dispatcher and pass their request builder
 * through VoiceTranscribeApi.authorize before building it. Both turn a non-success HTTP status
 * into an IllegalStateException via ttsHttpError.
 */
package com.fenvovel.mryq.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object VoiceTtsApi {

    /**
     * Both calls share this one client, so they also share its connection pool and timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun synthesize(
        text: String,
        spkId: String = "default",
        instruct: String? = null,
        format: String = "mp3",
        stream: Boolean = false
    ): ByteArray = withContext(Dispatchers.IO) {
        // The limits below count the trimmed text, so "  hi  " has length 2; require throws before
        // any request is sent.
        val trimmed = text.trim()
        require(trimmed.isNotEmpty()) { "合成文本不能为空" }
        require(trimmed.length <= 1500) { "合成文本不能超过1500字" }

        val payload = JSONObject().apply {
            put("text", trimmed)
            put("spk_id", spkId)
            put("format", format)
            put("stream", stream)
            // The instruct key is added only when it is non-blank after trimming, so null and "  "
            // both leave it out.
            instruct?.trim()?.takeIf { it.isNotEmpty() }?.let { put("instruct", it) }
        }

        val request = VoiceTranscribeApi.authorize(
            Request.Builder()
                .url(VoiceServiceConfig.ttsSynthesisUrl())
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
        ).build()

        // execute blocks, which is why the body runs on Dispatchers.IO; use closes the response
        // even when an error is thrown.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw ttsHttpError(response.code, response.body?.string().orEmpty())
            }
            val body = response.body ?: error("TTS 返回空音频")
            // The whole audio body is read into one array whatever the stream flag is.
            body.bytes()
        }
    }

    suspend fun fetchVoices(): List<TtsVoiceItem> = withContext(Dispatchers.IO) {
        val request = VoiceTranscribeApi.authorize(
            Request.Builder().url(VoiceServiceConfig.ttsVoicesUrl()).get()
        ).build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw ttsHttpError(response.code, response.body?.string().orEmpty())
            }
            val json = JSONObject(response.body?.string().orEmpty())
            val apiCode = json.optInt("code", -1)
            // A 2xx status is not enough: the envelope's code must be 200, and a missing code
            // defaults to -1 and fails.
            if (apiCode != 200) {
                error(json.optString("message", "获取音色失败"))
            }
            val data = json.optJSONObject("data")
            // A missing data object or voices array gives an empty list, not an error.
            val voices = data?.optJSONArray("voices") ?: JSONArray()
            buildList {
                for (i in 0 until voices.length()) {
                    // Entries that are not objects are skipped; a blank desc, lang or gender
                    // becomes null, while id and name can stay empty strings.
                    val item = voices.optJSONObject(i) ?: continue
                    add(
                        TtsVoiceItem(
                            id = item.optString("id"),
                            name = item.optString("name"),
                            desc = item.optString("desc").takeIf { it.isNotBlank() },
                            lang = item.optString("lang").takeIf { it.isNotBlank() },
                            gender = item.optString("gender").takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
        }
    }

    private fun ttsHttpError(code: Int, body: String): IllegalStateException {
        // Message order: the JSON message, then the raw body, then "HTTP <code>". A non-JSON body
        // makes runCatching yield null, and a 500 with an empty body gives "HTTP 500".
        val msg = runCatching {
            JSONObject(body).optString("message").takeIf { it.isNotBlank() }
        }.getOrNull() ?: if (body.isNotBlank()) body else "HTTP $code"
        // Codes 401, 404 and 503 get fixed messages and drop the server text.
        return when (code) {
            401 -> IllegalStateException("登录已失效，请重新登录")
            404 -> IllegalStateException("音色不存在")
            503 -> IllegalStateException("语音服务繁忙，请稍后重试")
            else -> IllegalStateException(msg)
        }
    }
}
