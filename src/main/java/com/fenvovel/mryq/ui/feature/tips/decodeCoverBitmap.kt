/*
 * Decodes the cached cover file into a Bitmap, or returns null if it cannot be decoded.
 */
package com.fenvovel.mryq.ui.feature.tips

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

fun decodeCoverBitmap(tmpFile: File): Bitmap? {
    return BitmapFactory.decodeFile(tmpFile.absolutePath)
}
