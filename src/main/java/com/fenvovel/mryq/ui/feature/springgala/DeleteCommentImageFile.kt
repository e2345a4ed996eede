/*
 * Removes a comment image from disk, reporting whether File.delete succeeded.
 */
package com.fenvovel.mryq.ui.feature.springgala

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deleteCommentImageFile(file: File): Boolean =
    file.delete()
