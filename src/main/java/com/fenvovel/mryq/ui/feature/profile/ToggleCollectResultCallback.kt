/*
 * Collect result callback that shows a toast only on failure, using the given message or a default
 * text.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.utils.CustomToast

internal fun ToggleCollectResultCallback(context: Context): (Boolean, String?) -> Unit = { success, message ->
    if (!success) {
        CustomToast.failure(context, message ?: "操作失败")
    }
}
