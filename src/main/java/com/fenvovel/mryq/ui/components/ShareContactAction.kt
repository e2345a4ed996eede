/*
 * Handles a tap on one contact: with a share callback it passes the contact on and then requests
 * dismissal; without one it only shows a toast and leaves the sheet open.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import com.fenvovel.mryq.utils.CustomToast

/**
 * “分享给联系人”点击后的行为：
 * - 有 [onShareToContact]：回调后关闭
 * - 无 [onShareToContact]：Toast 提示“敬请期待”，不关闭
 */
internal class ShareContactAction(
    private val onShareToContact: ((ShareContactItem) -> Unit)?,
    private val contact: ShareContactItem,
    private val onDismissRequest: () -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        if (onShareToContact != null) {
            onShareToContact.invoke(contact)
            onDismissRequest()
        } else {
            // 未提供回调时，给用户明确反馈
            CustomToast.info(context, "敬请期待")
        }
    }
}
