/*
 * A completion callback for collect toggles: it does nothing on success and on failure shows the
 * returned message, or a default text when that message is null.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.utils.CustomToast

internal class SpaceToggleCollectResult(
    private val context: Context,
) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, message: String?) {
        if (!success) {
            CustomToast.failure(this.context, message ?: "操作失败")
        }
    }
}
