/*
 * Records microphone audio as 16-bit mono PCM into an in-memory buffer, wraps it in a WAV header
 * when recording stops, and passes the result either to a Base64 callback or to
 * VoiceTranscribeApi. It can also send text to the repository and turn the returned draft JSON
 * into an AiFilledActivityPayload. startRecording launches a read loop that appends to the shared
 * buffer. stopAndTake ends that loop, waits for it, and takes the bytes, and stopRecording writes
 * them to a temp file. AsrVoiceRecorder adds three ways to finish a recording: stop encodes the
 * file and deletes it, stopAndTranscribe deletes it after recognition, and
 * stopAndConvertToTempFile keeps it until cleanup. A start call has to come before any stop
 * variant, or no file is produced.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.VoiceServiceConfig
import com.fenvovel.mryq.network.VoiceTranscribeApi
import com.fenvovel.mryq.network.errorMessage
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** 语音转文字的结果 */
sealed class AsrTranscribeResult {
    data class Success(val text: String) : AsrTranscribeResult()
    data class Error(val message: String) : AsrTranscribeResult()
}

/**
 * AI 按语音文字生成的活动草稿（content/activities/ai-draft 的 draft）。空值表示 AI 没给出，
 * 调用方保留表单原值。
 */
data class AiFilledActivityPayload(
    val title: String? = null,
    val description: String? = null,
    val tagId: String? = null,
    val tagName: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val deadlineTime: String? = null,
    val fee: String? = null,
    val feeDescription: String? = null,
    val registrationRequirements: String? = null,
    val notes: String? = null,
    val maxParticipants: Int? = null,
    val images: List<String> = emptyList(),
    val participantsInfo: String? = null,
    val location: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val draft: JsonObject? = null,
) {
    /** 标题、描述、时间、地点有一项即算有实质内容 */
    fun hasMeaningfulActivityContent(): Boolean =
        listOf(title, description, startTime, location).any { !it.isNullOrBlank() }

    companion object {
        /**
         * Numbers are normalised here. A fee of 50.0 becomes "50" and 12.5 stays "12.5".
         * max_participants 3.7 truncates to 3, and 0 or a negative value becomes null. Text fields
         * fall back in order, so description comes from description, then content, then summary.
         */
        fun fromDraft(draft: JsonObject): AiFilledActivityPayload {
            // Cover is read once and becomes a one-element images list, or an empty list when
            // absent.
            val cover = readJsonText(draft, "cover")
            return AiFilledActivityPayload(
                title = readJsonText(draft, "title"),
                description = readJsonText(draft, "description") ?: readJsonText(draft, "content") ?: readJsonText(draft, "summary"),
                tagId = readJsonText(draft, "category") ?: readJsonText(draft, "tag_id"),
                tagName = readJsonText(draft, "category_label") ?: readJsonText(draft, "tag_name"),
                startTime = readJsonText(draft, "start_time"),
                endTime = readJsonText(draft, "end_time"),
                deadlineTime = readJsonText(draft, "registration_deadline"),
                fee = readJsonDouble(draft, "fee")?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() },
                feeDescription = readJsonText(draft, "fee_description"),
                registrationRequirements = readJsonText(draft, "registration_rule"),
                notes = readJsonText(draft, "notes"),
                maxParticipants = readJsonDouble(draft, "max_participants")?.toInt()?.takeIf { it > 0 },
                images = listOfNotNull(cover),
                participantsInfo = readJsonText(draft, "participants_info"),
                location = readJsonText(draft, "location_name"),
                latitude = readJsonDouble(draft, "location_latitude"),
                longitude = readJsonDouble(draft, "location_longitude"),
                draft = draft,
            )
        }
    }
}

/**
 * 录音器：AudioRecord 录 16k 单声道 16 位 PCM，停止时写成缓存目录下的临时 WAV 文件。
 */
open class ActivityVoiceRecorder(context: Context) {
    /**
     * Keeps the application context where one exists, so the recorder does not hold an Activity.
     * It falls back to the given context when applicationContext is null.
     */
    protected val appContext: Context = context.applicationContext ?: context
    private var audioRecord: AudioRecord? = null
    private var recordJob: Job? = null
    /**
     * Shared between the IO read loop and the thread that stops recording. Every access is wrapped
     * in synchronized(pcm).
     */
    private val pcm = ByteArrayOutputStream()

    /**
     * Volatile so the IO loop sees the flag cleared by stopAndTake on another thread.
     */
    @Volatile
    private var recording = false

    fun isRecording(): Boolean = recording

    /** 开始录音；录音读取在 [scope] 的 IO 线程上进行。返回是否真正开始。 */
    @SuppressLint("MissingPermission")
    fun startRecording(scope: CoroutineScope): Boolean {
        // A second start while recording reports success without creating another AudioRecord.
        if (recording) return true
        val rate = VoiceServiceConfig.ASR_SAMPLE_RATE
        val minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Doubles the platform minimum to leave headroom. For example, a minimum of 1280 gives
        // 2560 bytes. An error or zero result falls back to one second's worth of samples counted
        // as bytes.
        val bufferSize = if (minBuffer > 0) minBuffer * 2 else rate
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
                .also { it.startRecording() }
        } catch (e: Exception) {
            // Construction or start failure, for example without the microphone permission, leaves
            // all state unchanged.
            Log.e(TAG, "录音启动失败", e)
            return false
        }
        // Clears data left from an earlier session before the new loop starts writing.
        synchronized(pcm) { pcm.reset() }
        audioRecord = record
        recording = true
        recordJob = scope.launch(Dispatchers.IO) {
            val buffer = ByteArray(bufferSize)
            // The loop ends when recording is cleared, the job is cancelled, or read returns a
            // negative error code. A read of zero bytes simply retries.
            while (isActive && recording) {
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) synchronized(pcm) { pcm.write(buffer, 0, read) } else if (read < 0) break
            }
        }
        return true
    }

    /** 停止录音并写出 WAV；没有录到任何数据时返回 null。 */
    fun stopRecording(): File? {
        // Every stop path goes through stopAndTake, so the AudioRecord is always released before
        // the WAV is built.
        val bytes = stopAndTake()
        if (bytes.isEmpty()) return null
        return try {
            // The temp file lives in cacheDir. Deleting it is up to the caller.
            File.createTempFile("voice_", ".wav", appContext.cacheDir).also { it.writeBytes(wav(bytes)) }
        } catch (e: Exception) {
            Log.e(TAG, "写录音文件失败", e)
            null
        }
    }

    /** 取消录音，录到的数据直接丢弃。 */
    fun cancelRecording() {
        stopAndTake()
    }

    private fun stopAndTake(): ByteArray {
        // Clearing the flag first makes the loop exit after its current read. record.stop()
        // unblocks that read. join then waits for the final write, so no bytes are lost and
        // release never races a read. runBlocking blocks the calling thread until the loop
        // finishes.
        recording = false
        val job = recordJob
        recordJob = null
        audioRecord?.let { record ->
            runCatching { record.stop() }
            job?.let { runBlocking { it.join() } }
            record.release()
        }
        audioRecord = null
        // Takes the bytes and resets the buffer in one locked step, so cancelRecording leaves
        // nothing behind.
        return synchronized(pcm) { pcm.toByteArray().also { pcm.reset() } }
    }

    private fun wav(data: ByteArray): ByteArray {
        val rate = VoiceServiceConfig.ASR_SAMPLE_RATE
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // Builds a 44-byte PCM header. The RIFF size is 36 plus the data size, so 32000 data bytes
        // give 32036. Byte rate is rate*2 and block align is 2, since samples are mono 16-bit.
        header.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray()).put("fmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        return header.array() + data
    }

    protected companion object {
        const val TAG = "VoiceRecorder"
    }
}

/**
 * 语音录入：录音后交给云端语音识别（VoiceTranscribeApi），识别文字可再交给 AI 生成活动草稿。
 */
class AsrVoiceRecorder(context: Context) : ActivityVoiceRecorder(context) {
    /**
     * SupervisorJob keeps one failed recording job from cancelling this scope for later start()
     * calls.
     */
    private val ownScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val repository by lazy { ActivityRemoteRepository() }
    /**
     * Files returned by stopAndConvertToTempFile, kept for deletion in cleanup.
     */
    private val tempFiles = mutableListOf<File>()
    private var onAudio: ((String) -> Unit)? = null

    /** 开始录音，返回是否成功。 */
    fun start(): Boolean = startRecording(ownScope)

    /** 开始录音；停止时把录音（WAV 的 Base64）交给 [onAudioBase64]。 */
    fun start(scope: CoroutineScope, onAudioBase64: (String) -> Unit) {
        onAudio = onAudioBase64
        // Drops the callback when the start fails, so a later stop cannot deliver it.
        if (!startRecording(scope)) onAudio = null
    }

    /** 停止录音；录到声音时先回调 start 传入的 onAudioBase64，再回调 [onStopped]。 */
    fun stop(onStopped: () -> Unit) {
        // Takes the callback before stopping, so it fires at most once. The audio is read into
        // memory and the file deleted before the callback runs.
        val callback = onAudio
        onAudio = null
        val file = stopRecording()
        if (file != null) {
            val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            file.delete()
            callback?.invoke(base64)
        }
        onStopped()
    }

    fun stopAndConvertToTempFile(): Result<File> {
        val file = stopRecording() ?: return Result.failure(IllegalStateException("录音时间太短"))
        synchronized(tempFiles) { tempFiles.add(file) }
        return Result.success(file)
    }

    /**
     * Trims the text so the blank check in stopAndTranscribe rejects whitespace-only results.
     */
    suspend fun recognize(file: File): String = VoiceTranscribeApi.transcribeWavFile(file).trim()

    suspend fun aiFill(text: String): Result<AiFilledActivityPayload> {
        val des = text.trim()
        // Rejects blank text before any network call.
        if (des.isBlank()) return Result.failure(IllegalArgumentException("活动描述不能为空"))
        return when (val result = repository.generateActivityAiDraft(des)) {
            is NetworkResult.Success -> result.data.draft?.let { Result.success(AiFilledActivityPayload.fromDraft(it)) }
                ?: Result.failure(IllegalStateException("未能生成活动草稿"))
            is NetworkResult.Error -> Result.failure(IllegalStateException(result.errorMessage()))
        }
    }

    suspend fun stopAndTranscribe(): AsrTranscribeResult {
        val file = stopRecording() ?: return AsrTranscribeResult.Error("录音时间太短")
        return try {
            val text = recognize(file)
            if (text.isBlank()) AsrTranscribeResult.Error("语音识别结果为空") else AsrTranscribeResult.Success(text)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AsrTranscribeResult.Error(e.message ?: "语音识别失败")
        } finally {
            // Deletes the WAV on success, error and cancellation alike.
            file.delete()
        }
    }

    /** 结束录音并删除本次产生的临时文件。 */
    fun cleanup() {
        // Stops an active recording first so its data is discarded rather than left in the buffer.
        if (isRecording()) cancelRecording()
        synchronized(tempFiles) {
            tempFiles.forEach { it.delete() }
            tempFiles.clear()
        }
    }
}
