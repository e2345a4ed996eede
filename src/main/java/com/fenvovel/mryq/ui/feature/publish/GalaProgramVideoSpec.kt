/*
 * Checks that a picked video can be published. It first checks the container using the file name
 * or MIME type, then opens the file with MediaExtractor to read the displayed size of its first
 * video track, then accepts only two exact resolutions. Each failed step returns a
 * ValidationResult with a user-facing message. The order means extraction is never attempted on
 * input that fails the cheaper name and MIME check.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.util.Locale

object GalaProgramVideoSpec {
    data class ValidationResult(
        val isValid: Boolean,
        val errorMessage: String? = null,
    )

    fun validateVideoFile(
        file: File,
        fileName: String,
        mimeType: String?,
    ): ValidationResult {
        if (!isMp4Container(fileName, mimeType)) {
            return invalid("视频格式需为 MP4")
        }
        /**
         * Null here covers both a file that cannot be read and a file with no video track, so both
         * show the same message.
         */
        val trackInfo = readPrimaryVideoTrack(file)
            ?: return invalid("无法读取视频信息，请重新选择")
        if (!isAllowedResolution(trackInfo.width, trackInfo.height)) {
            return invalid(
                "视频分辨率需为 1920×1080 或 1280×720，当前为 ${trackInfo.width}×${trackInfo.height}",
            )
        }
        return ValidationResult(isValid = true)
    }

    const val REQUIREMENT_HINT = "请上传分辨率为 1920×1080 或 1280×720 的视频"

    private data class VideoTrackInfo(
        val width: Int,
        val height: Int,
    )

    private fun readPrimaryVideoTrack(file: File): VideoTrackInfo? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            // Only the first track whose MIME starts with "video/" is measured, and later video
            // tracks are ignored.
            for (index in 0 until extractor.trackCount) {
                val format: MediaFormat = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/")) continue
                var width = format.getInteger(MediaFormat.KEY_WIDTH)
                var height = format.getInteger(MediaFormat.KEY_HEIGHT)
                // Tracks rotated by a quarter turn are displayed with width and height swapped
                if (format.containsKey("rotation-degrees")) {
                    val rotation = format.getInteger("rotation-degrees")
                    // For example, a track stored as 1080×1920 with rotation 90 is reported as
                    // 1920×1080 and passes.
                    if (rotation == 90 || rotation == 270) {
                        val swap = width
                        width = height
                        height = swap
                    }
                }
                return VideoTrackInfo(width = width, height = height)
            }
            null
        } catch (_: Exception) {
            null
        } finally {
            // Cleanup errors are swallowed so they cannot replace the result already returned
            // above.
            runCatching { extractor.release() }
        }
    }

    private fun isMp4Container(
        fileName: String,
        mimeType: String?,
    ): Boolean {
        val lowerName = fileName.lowercase(Locale.getDefault())
        if (lowerName.endsWith(".mp4")) return true
        val lowerMime = mimeType?.lowercase(Locale.getDefault()).orEmpty()
        // A MIME type containing "mp4" passes. A null MIME becomes empty and fails, unless the
        // file name already matched.
        return lowerMime == "video/mp4" || lowerMime.contains("mp4")
    }

    private fun invalid(message: String): ValidationResult = ValidationResult(
        isValid = false,
        errorMessage = message,
    )

    private fun isAllowedResolution(width: Int, height: Int): Boolean {
        // Orientation matters, so a portrait 1080×1920 result is rejected.
        return (width == 1920 && height == 1080) || (width == 1280 && height == 720)
    }

}
