/*
 * Suspending wrapper around File.delete, returning false when nothing was removed.
 */
package com.fenvovel.mryq.ui.feature.activity

import java.io.File

suspend fun deleteFile(file: File): Boolean {
    return file.delete()
}
