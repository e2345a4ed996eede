/*
 * Fills the shared ConfirmDialog with a fixed title, message and confirm label, so callers only
 * supply the two callbacks.
 */
package com.fenvovel.mryq.ui.feature.profile.components

import androidx.compose.runtime.Composable
import com.fenvovel.mryq.ui.components.ConfirmDialog

/**
 * 发布活动前未实名时的提示：取消走 [onDismiss]，“去认证”走 [onVerify]。
 */
@Composable
fun RealNameRequiredDialog(
    onDismiss: () -> Unit,
    onVerify: () -> Unit,
) {
    ConfirmDialog(
        title = "请先完成实名认证",
        message = "发布活动需要先完成实名认证",
        onDismiss = onDismiss,
        onConfirm = onVerify,
        confirmLabel = "去认证",
    )
}
