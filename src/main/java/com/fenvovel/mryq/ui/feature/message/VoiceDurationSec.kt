/*
 * Reads a voice file's duration in whole seconds, never returning less than 1.
 */
package com.fenvovel.mryq.ui.feature.message

import android.media.MediaMetadataRetriever

import java.io.File

/**
 * 尝试读取语音文件的时长（秒），最少为 1。如果读取失败，返回 1。
 */
fun voiceDurationSec(file: File): Int {
    return try {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(file.absolutePath)
            val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Missing or non-numeric metadata becomes 0 ms; for example, 400 ms gives 0 and then
            // 1, while 2500 ms gives 2.
            val durationMs = durationStr?.toLongOrNull() ?: 0L
            (durationMs / 1000).toInt().coerceAtLeast(1)
        } finally {
            // Releases the retriever on both the success and error paths.
            mmr.release()
        }
    } catch (e: Exception) {
        // Any failure while reading falls back to 1 second.
        1
    }
}
