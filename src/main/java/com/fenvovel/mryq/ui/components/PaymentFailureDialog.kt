/*
 * Shows a warning-style confirm dialog for an unfinished payment: cancel calls onDismiss and the
 * confirm button calls onRetry.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.Composable

/**
 * 支付失败弹窗：取消关闭，确认重新发起支付。
 */
@Composable
fun PaymentFailureDialog(
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    ConfirmDialog(
        title = "支付失败",
        message = "支付未完成，请重新支付",
        onDismiss = onDismiss,
        onConfirm = onRetry,
        cancelText = "取消",
        confirmLabel = "重新支付",
        icon = ConfirmDialogIcon.Warning,
    )
}
