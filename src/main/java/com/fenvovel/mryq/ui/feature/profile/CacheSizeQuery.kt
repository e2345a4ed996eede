/*
 * Adds up the sizes of the internal and external cache directories on the IO dispatcher and
 * returns them as formatted text.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程中计算并返回格式化后的缓存总占用文案。 */
suspend fun cacheSizeQuery(context: Context): String = withContext(Dispatchers.IO) {
    formatBytes(getTotalCacheSizeBytes(context.cacheDir, context.externalCacheDir))
}
