/*
 * Resolves a comment image Uri to a File through the shared uriToFile helper, so callers must
 * handle a null result.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import android.net.Uri

import com.fenvovel.mryq.ui.feature.activity.uriToFile

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.resolveCommentImageFile(uri: Uri, context: Context): File? =
    uriToFile(uri, context)
