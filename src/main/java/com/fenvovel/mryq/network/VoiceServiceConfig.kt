/*
 * Builds the ASR and TTS service URLs from the current environment origin, with any trailing slash
 * removed. The WebSocket variants swap the http or https scheme for ws or wss. Every
 * caller-supplied value placed in a path or query is URL-encoded as UTF-8.
 */
package com.fenvovel.mryq.network

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object VoiceServiceConfig {
    /** 语音识别使用的语言参数 */
    const val ASR_LANGUAGE = "中文"
    const val ASR_SAMPLE_RATE = 16000
    const val DEFAULT_TTS_SPK_ID = "default"
    const val DEFAULT_TTS_FORMAT = "mp3"

    /**
     * Re-read on each access, so a changed environment takes effect on the next URL built.
     */
    private val origin: String
        get() = ApiEnvironment.originUrl().trimEnd('/')

    /**
     * An origin with neither scheme prefix is returned unchanged.
     */
    private val wsOrigin: String
        get() = origin
            .replace("https://", "wss://")
            .replace("http://", "ws://")

    fun asrTranscribeUrl(): String = "$origin/asr/transcribe"

    fun asrBinaryWavUrl(language: String = ASR_LANGUAGE): String =
        "$origin/asr/transcribe/binary?format=wav&language=${encodeQuery(language)}"

    fun asrBinaryRawUrl(sampleRate: Int = ASR_SAMPLE_RATE, language: String = ASR_LANGUAGE): String =
        "$origin/asr/transcribe/binary?format=raw&sample_rate=$sampleRate&language=${encodeQuery(language)}"

    fun asrWebSocketUrl(token: String): String =
        "$wsOrigin/asr/ws/transcribe?token=${encodeQuery(token)}"

    fun ttsSynthesisUrl(): String = "$origin/tts/tts"

    fun ttsVoicesUrl(): String = "$origin/tts/tts/voices"

    fun ttsVoicePreviewUrl(voiceId: String): String =
        "$origin/tts/tts/voices/${encodeQuery(voiceId)}/preview"

    fun ttsWebSocketUrl(token: String): String =
        "$wsOrigin/tts/ws/tts?token=${encodeQuery(token)}"

    private fun encodeQuery(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}
