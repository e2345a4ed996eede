/*
 * Suspending wrapper that passes the Uri and Context to uriToFile and returns its result.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.net.Uri

import java.io.File

suspend fun resolveFile(uri: Uri, context: Context) : File? {
    return uriToFile(uri, context)
}
