/*
 * Renders text as a square QR code bitmap with ZXing, returning null for blank text or when
 * encoding or bitmap creation throws.
 */
package com.fenvovel.mryq.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeUtils {
    fun encode(content: String, sizePx: Int): Bitmap? {
        if (content.isBlank()) return null
        return runCatching {
            // Uses a one-module quiet zone, and UTF-8 so that non-ASCII text encodes correctly.
            val hints = mapOf(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            val matrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                hints,
            )
            // RGB_565 has no alpha, which is enough for black and white. Each module is set pixel
            // by pixel, so a sizePx of 512 makes 262,144 setPixel calls.
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
            for (x in 0 until sizePx) {
                for (y in 0 until sizePx) {
                    bitmap.setPixel(
                        x,
                        y,
                        if (matrix[x, y]) Color.BLACK else Color.WHITE,
                    )
                }
            }
            bitmap
        }.getOrNull()
    }
}
