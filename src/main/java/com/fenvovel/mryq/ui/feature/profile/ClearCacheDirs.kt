/*
 * Empties the internal cache directory, then the external one, off the main thread.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程中依次清除应用的内部与外部缓存目录。 */
suspend fun clearCacheDirs(context: Context) = withContext(Dispatchers.IO) {
    clearDir(context.cacheDir)
    // externalCacheDir can be null, and then only the internal cache is cleared.
    context.externalCacheDir?.let { clearDir(it) }
}
