/*
 * Records the microphone as raw 16 kHz mono 16-bit PCM into a timestamped cache file. start opens
 * the recorder and launches an IO coroutine on the caller's scope that copies samples into the
 * file. stop cancels that coroutine, releases the recorder and returns the file.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.fenvovel.mryq.utils.CustomToast
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.io.use

class HoldToRecord(private val context: Context) {
    private var audioRecord: AudioRecord? = null
    private var file: File? = null
    private var writingJob: Job? = null

    fun start(scope: CoroutineScope): File? {
        val sampleRate = 16000
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val format = AudioFormat.ENCODING_PCM_16BIT
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, channelConfig, format)
        // The buffer is twice the minimum size, or 4096 bytes if getMinBufferSize reports an error
        // or zero. Audio arrives at 32000 bytes per second, from 16000 samples of 2 bytes each.
        val buffer = if (minBuf > 0) minBuf * 2 else 4096
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            sampleRate,
            channelConfig,
            format,
            buffer
        )
        val rec = audioRecord
        // If the recorder fails to initialize, it is released and null is returned before any file
        // is created.
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            CustomToast.failure(context, "录音初始化失败")
            audioRecord?.release()
            audioRecord = null
            return null
        }
        val dir = context.externalCacheDir ?: context.cacheDir
        val outFile = File(dir, "record_${System.currentTimeMillis()}.pcm")
        file = outFile
        rec.startRecording()
        // Raw PCM is streamed to the file until the job is cancelled or recording stops
        writingJob = scope.launch(Dispatchers.IO) {
            FileOutputStream(outFile).use { fos ->
                val data = ByteArray(buffer)
                // The loop ends when the job is cancelled, when stop() ends the recording state,
                // or when read returns a negative error code.
                while (isActive && rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    val n = rec.read(data, 0, data.size)
                    if (n > 0) {
                        fos.write(data, 0, n)
                    } else if (n < 0) break
                }
            }
        }
        return outFile
    }

    fun stop(): File? {
        writingJob?.cancel()
        val rec = audioRecord
        if (rec != null) {
            try { rec.stop() } catch (_: Exception) {}
            runBlocking { writingJob?.join() }
            rec.release()
        }
        audioRecord = null
        return file
    }
}
