/*
 * Clears both caches, refreshes the displayed size, then shows a success toast.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.utils.CustomToast

/** 清理缓存并刷新界面上的缓存大小展示，成功后通过 Toast 提示。 */
suspend fun clearCacheAction(context: Context, cacheSizeText: MutableState<String>) {
    clearCacheDirs(context)
    // This is queried again after clearing, so the text shows whatever remains.
    cacheSizeText.value = cacheSizeQuery(context)
    CustomToast.success(context, "已清除缓存")
}
