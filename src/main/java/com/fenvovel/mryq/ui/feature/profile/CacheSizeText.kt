package com.fenvovel.mryq.ui.feature.profile

import android.content.Context

/** 计算缓存总占用，返回格式化大小文案。 */
suspend fun cacheSizeText(context: Context): String =
    formatBytes(getTotalCacheSizeBytes(context.cacheDir, context.externalCacheDir))
