/*
 * Turns an image URL, raw image bytes or the app launcher icon into JPEG thumbnail bytes for a
 * WeChat share. Each source is decoded, then scaled by scaleBitmap so its longest side is at most
 * 120 px. compressToLimit then re-encodes it at falling JPEG quality until it fits the byte cap.
 * Every failure, whether network, decode or size, is caught by runCatching and comes back as null.
 * loadWithFallback chains the sources, so callers can treat null from it as "even the icon
 * failed". Network access blocks the calling thread.
 */
package com.fenvovel.mryq.wechat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.fenvovel.mryq.R
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads an image URL and compresses to WeChat's 32KiB thumb limit.
 * Call from a background thread.
 */
object WeChatShareThumb {

    /**
     * Byte cap checked by compressToLimit; it returns null rather than hand back anything larger.
     */
    private const val MAX_BYTES = 32 * 1024
    /**
     * Longest side after scaling, e.g. a 400x300 image becomes 120x90.
     */
    private const val THUMB_SIZE_PX = 120

    /**
     * Tries [primaryUrl], then [fallbackUrl], then app launcher icon if both fail or blank.
     */
    fun loadWithFallback(context: Context, primaryUrl: String?, fallbackUrl: String? = null): ByteArray? {
        // Null here covers a blank URL, connection errors, an undecodable body and an oversized
        // result, so each of these moves on to the next source.
        load(primaryUrl)?.let { return it }
        load(fallbackUrl)?.let { return it }
        return loadAppIcon(context)
    }

    /** Rasterize the app launcher icon as WeChat thumb bytes. */
    fun loadAppIcon(context: Context): ByteArray? {
        return runCatching {
            // This return leaves loadAppIcon directly with null when the drawable is missing.
            val drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher) ?: return null
            // The icon is forced to a 120x120 square, unlike scaleBitmap, which keeps the aspect
            // ratio.
            val bitmap = drawable.toBitmap(THUMB_SIZE_PX, THUMB_SIZE_PX)
            val result = compressToLimit(bitmap)
            bitmap.recycle()
            result
        }.getOrNull()
    }

    fun load(url: String?): ByteArray? {
        val safeUrl = url?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            // A non-HTTP(S) scheme fails this cast, and runCatching turns the exception into null.
            val connection = (URL(safeUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                doInput = true
            }
            try {
                connection.inputStream.use { input ->
                    val bitmap = BitmapFactory.decodeStream(input) ?: return null
                    val scaled = scaleBitmap(bitmap, THUMB_SIZE_PX)
                    // scaleBitmap may hand back the same instance, so recycling it here would
                    // destroy the bitmap still to be compressed.
                    if (scaled !== bitmap) bitmap.recycle()
                    val result = compressToLimit(scaled)
                    scaled.recycle()
                    result
                }
            } finally {
                // Runs even after an early return or an exception, so the connection is always
                // released.
                runCatching { connection.errorStream?.close() }
                connection.disconnect()
            }
        }.getOrNull()
    }

    private fun scaleBitmap(source: Bitmap, maxSize: Int): Bitmap {
        val width = source.width
        val height = source.height
        if (width <= maxSize && height <= maxSize) return source
        // The smaller ratio wins so both sides fit, e.g. 800x400 gives min(0.15, 0.3) = 0.15,
        // which yields 120x60.
        val ratio = minOf(maxSize.toFloat() / width, maxSize.toFloat() / height)
        // Keeps extreme shapes valid, e.g. 2000x10 has a height of 0.6 that would truncate to 0
        // and is raised to 1.
        val scaledWidth = (width * ratio).toInt().coerceAtLeast(1)
        val scaledHeight = (height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true)
    }

    /** Resize for a share message thumb. */
    fun scaleForShare(source: Bitmap, maxDimension: Int): Bitmap = scaleBitmap(source, maxDimension)

    /**
     * maxSize is a byte limit here, not pixels.
     */
    fun compress(imageBytes: ByteArray, maxSize: Int = MAX_BYTES): ByteArray? {
        if (imageBytes.isEmpty()) return null
        return runCatching {
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
            val scaled = scaleBitmap(bitmap, THUMB_SIZE_PX)
            if (scaled !== bitmap) bitmap.recycle()
            val result = compressToLimit(scaled, maxSize)
            scaled.recycle()
            result
        }.getOrNull()
    }

    private fun compressToLimit(bitmap: Bitmap, maxBytes: Int = MAX_BYTES): ByteArray? {
        var quality = 90
        var bytes: ByteArray = ByteArray(0)
        // Tries qualities 90, 80 and down to 30, so at most seven encodes.
        while (quality >= 30) {
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            bytes = output.toByteArray()
            if (bytes.size <= maxBytes) return bytes
            quality -= 10
        }
        // Null when even quality 30 exceeds maxBytes.
        return if (bytes.size <= maxBytes) bytes else null
    }
}
