/*
 * Exposes a speech API to page JavaScript inside a WebView, backed by a remote MP3 synthesis call
 * instead of on-device speech. A speak call cancels any pending job and launches a coroutine on
 * the given scope. That coroutine reports start, fetches audio bytes for the current spkId, then
 * switches to the main thread to write them to a cache file and play them with MediaPlayer.
 * Completion, playback errors and synthesis failures are reported back through guarded callbacks
 * on window.AndroidTTS.
 */
package com.fenvovel.mryq.ui.feature.home

import android.media.MediaPlayer
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.VoiceTtsApi
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript 接口类，模拟 TTS API。
 *
 * 播放通过后端合成 MP3，不调用 Android 本地 TTS。
 */
class TTSJavaScriptInterface(
    private val webView: WebView,
    private val scope: CoroutineScope
) {
    private var isInitialized = false
    /** 当前通道 spk_id */
    private var spkId: String = "default"
    /** 当前播放任务 */
    private var speakJob: Job? = null
    /**
     * Assigned only after start succeeds, and cleared by the completion and error listeners or by
     * releasePlayer.
     */
    private var mediaPlayer: MediaPlayer? = null
    /** 当前播放使用的临时文件 */
    private var tempAudioFile: File? = null

    fun initialize() {
        isInitialized = true
    }

    @JavascriptInterface
    fun setPitch(pitch: Float) {
        // 空实现
    }

    @JavascriptInterface
    fun setRate(rate: Float) {
        // 空实现
    }

    @JavascriptInterface
    fun isSupported(): Boolean {
        // 有 token 才认为可用
        return !AuthStorage.token.isNullOrBlank()
    }

    @JavascriptInterface
    fun speak(text: String, utteranceId: String) {
        synthesizeAndPlay(text, utteranceId, flush = false)
    }

    @JavascriptInterface
    fun speakImmediately(text: String, utteranceId: String) {
        synthesizeAndPlay(text, utteranceId, flush = true)
    }

    @JavascriptInterface
    fun stop() {
        // Bridge methods run off the main thread, so the job is cancelled directly here while
        // player teardown is moved to the WebView's thread.
        speakJob?.cancel()
        // MediaPlayer 只在主线程访问
        if (Looper.myLooper() == Looper.getMainLooper()) releasePlayer() else webView.post { releasePlayer() }
    }

    private fun releasePlayer() {
        // Exceptions from a player in a bad state are swallowed so that the fields and the temp
        // file are still cleared.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (_: Throwable) {
            // 忽略
        }
        mediaPlayer = null
        tempAudioFile?.delete()
        tempAudioFile = null
    }

    @JavascriptInterface
    fun pause() {
        // 不支持暂停，直接停止
        stop()
    }

    @JavascriptInterface
    fun resume() {
        // 空实现
    }

    @JavascriptInterface
    fun setLanguage(langCode: String): Int {
        // The new voice takes effect on the next synthesis, and the return value is always 0.
        spkId = mapLanguageToSpkId(langCode)
        return 0
    }

    @JavascriptInterface
    fun getVoices(): String {
        // Each entry carries the spk id under name, with the locale and displayName beside it.
        val voices = JSONArray().apply {
            put(voiceJson("default", "温柔女声", "zh"))
            put(voiceJson("female", "明亮女声", "zh"))
            put(voiceJson("male", "醇厚男声", "zh"))
            put(voiceJson("ryan", "英文男声", "en"))
        }
        return JSONObject().apply { put("voices", voices) }.toString()
    }

    /**
     * Stops playback and cancels pending synthesis, but leaves the scope running.
     */
    fun shutdown() {
        stop()
        isInitialized = false
    }

    private fun voiceJson(id: String, name: String, locale: String): JSONObject =
        JSONObject().apply {
            put("name", id)
            put("locale", locale)
            put("displayName", name)
        }

    /**
     * Prefix checks come first, so "en-US" or "EN" gives "ryan". The gender words must match
     * whole, ignoring case, and anything else, including an empty code, falls back to "default".
     */
    private fun mapLanguageToSpkId(langCode: String): String = when {
        langCode.startsWith("en", ignoreCase = true) -> "ryan"
        langCode.startsWith("ja", ignoreCase = true) -> "ono_anna"
        langCode.startsWith("ko", ignoreCase = true) -> "sohee"
        langCode.equals("female", ignoreCase = true) ||
            langCode.equals("woman", ignoreCase = true) -> "female"
        langCode.equals("male", ignoreCase = true) ||
            langCode.equals("man", ignoreCase = true) -> "male"
        else -> "default"
    }

    /**
     * 异步合成 MP3 并通过 MediaPlayer 播放，播放状态经 evaluateJavascript 回调前端
     */
    private fun synthesizeAndPlay(text: String, utteranceId: String, flush: Boolean) {
        // Blank text is dropped without any callback.
        if (text.isBlank()) return
        if (flush) stop()
        // Without flush, a pending synthesis is still cancelled, but a player that has already
        // started keeps going until playAudio stops it.
        speakJob?.cancel()
        speakJob = scope.launch {
            try {
                // Start is reported before the network call, so the page sees onSpeakStart even if
                // synthesis later fails.
                notifySpeakStart(utteranceId)
                val bytes = VoiceTtsApi.synthesize(
                    text = text,
                    spkId = spkId,
                    format = "mp3",
                )
                withContext(Dispatchers.Main) {
                    playAudio(bytes, utteranceId)
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled job ends silently instead of reporting an error.
                throw e
            } catch (e: Exception) {
                // This also catches failures rethrown by playAudio, and uses a fixed message when
                // the exception has none.
                notifySpeakError(utteranceId, e.message ?: "语音合成失败")
            }
        }
    }

    /**
     * 通过系统 MediaPlayer 播放 MP3 音频数据
     */
    private fun playAudio(bytes: ByteArray, utteranceId: String) {
        // Tears down any earlier player and temp file before this one replaces them.
        stop()
        // The temp file is deleted by the completion or error listener below, or when stop releases the player.
        val tempFile = File.createTempFile("tts_", ".mp3", webView.context.cacheDir)
        tempFile.writeBytes(bytes)

        val player = MediaPlayer()
        player.setOnCompletionListener {
            notifySpeakEnd(utteranceId)
            try {
                player.release()
            } catch (_: Throwable) {
                // ignore
            }
            mediaPlayer = null
            tempFile.delete()
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            notifySpeakError(utteranceId, "播放失败")
            try {
                player.release()
            } catch (_: Throwable) {
                // ignore
            }
            mediaPlayer = null
            tempFile.delete()
            true
        }
        try {
            player.setDataSource(tempFile.absolutePath)
            // prepare blocks until the file is ready. On failure the player and file are freed,
            // and the exception reaches the catch in synthesizeAndPlay.
            player.prepare()
            player.start()
        } catch (e: Exception) {
            player.release()
            tempFile.delete()
            throw e
        }
        mediaPlayer = player
        tempAudioFile = tempFile
    }

    private fun notifySpeakStart(utteranceId: String) {
        // quote wraps the id in escaped double quotes so it can be embedded as a JavaScript string
        // literal. The call is posted because evaluateJavascript must run on the WebView's thread.
        val safeId = JSONObject.quote(utteranceId)
        webView.post {
            webView.evaluateJavascript(
                "if(window.AndroidTTS && window.AndroidTTS.onSpeakStart) { window.AndroidTTS.onSpeakStart($safeId); }",
                null
            )
        }
    }

    private fun notifySpeakEnd(utteranceId: String) {
        val safeId = JSONObject.quote(utteranceId)
        webView.post {
            webView.evaluateJavascript(
                "if(window.AndroidTTS && window.AndroidTTS.onSpeakEnd) { window.AndroidTTS.onSpeakEnd($safeId); }",
                null
            )
        }
    }

    private fun notifySpeakError(utteranceId: String, error: String) {
        val safeId = JSONObject.quote(utteranceId)
        // The message is quoted the same way as the id before it is embedded.
        val safeError = JSONObject.quote(error)
        webView.post {
            webView.evaluateJavascript(
                "if(window.AndroidTTS && window.AndroidTTS.onSpeakError) { window.AndroidTTS.onSpeakError($safeId, $safeError); }",
                null
            )
        }
    }
}
