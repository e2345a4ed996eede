/*
 * Wraps the shared ConfirmDialog in three invite-code dialogs and adds a clipboard helper. The
 * dialogs keep no state of their own. The text, the loading flags and every action come from the
 * caller, and each dialog maps them onto ConfirmDialog's title, buttons and content slot. In the
 * two confirm-style dialogs, a tap on the backdrop stops dismissing while loading is true.
 */
package com.fenvovel.mryq.ui.feature.profile.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.components.ConfirmDialogIcon

/**
 * 填写邀请码弹窗：输入框内容由调用方持有，“确定”走 [onConfirm]，加载中按钮显示进度。
 */
@Composable
fun EnterInviteCodeDialog(
    inviteCode: String,
    onInviteCodeChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    loading: Boolean = false,
) {
    // While loading, the text field is disabled and the backdrop no longer dismisses, so the
    // entered code can't be edited or lost during the request.
    ConfirmDialog(
        title = "填写邀请码",
        message = "请输入推广员的邀请码",
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        confirmLabel = "确定",
        icon = ConfirmDialogIcon.None,
        isConfirming = loading,
        dismissOnBackdropClick = !loading,
        content = {
            OutlinedTextField(
                value = inviteCode,
                onValueChange = onInviteCodeChange,
                singleLine = true,
                enabled = !loading,
                placeholder = { Text("邀请码", color = Color(0xFFBBBBBB)) },
                modifier = Modifier.fillMaxWidth()
            )
        }
    )
}

/**
 * 确认加入推广员团队弹窗：显示邀请人名称；“返回”走 [onBack]，“确认加入”走 [onConfirm]。
 */
@Composable
fun ConfirmJoinTeamDialog(
    inviterDisplayName: String,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    loading: Boolean = false,
) {
    // The inviter name goes into the message exactly as given, so an empty name shows an empty 「」.
    ConfirmDialog(
        title = "确认加入团队",
        message = "确认加入「$inviterDisplayName」的团队吗？",
        // Cancel and the backdrop both leave through onBack; the caller closes the flow either way.
        onDismiss = onDismiss,
        onCancel = onBack,
        onConfirm = onConfirm,
        cancelText = "返回",
        confirmLabel = "确认加入",
        icon = ConfirmDialogIcon.None,
        isConfirming = loading,
        dismissOnBackdropClick = !loading,
    )
}

/**
 * 我的邀请码弹窗：加载中显示进度，有邀请码时“复制”走 [onCopy]。
 */
@Composable
fun MyInviteCodeDialog(
    inviteCode: String,
    loading: Boolean,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
) {
    // Copy is enabled only when not loading and the code has a non-whitespace character. For
    // example, a code of three spaces keeps it disabled.
    ConfirmDialog(
        title = "我的邀请码",
        message = "邀请好友填写你的邀请码",
        onDismiss = onDismiss,
        onConfirm = onCopy,
        cancelText = "关闭",
        confirmLabel = "复制",
        icon = ConfirmDialogIcon.None,
        canConfirm = !loading && inviteCode.isNotBlank(),
        content = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFF8F0), RoundedCornerShape(12.dp))
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // Loading takes precedence: the code text stays hidden until loading is false,
                // even if inviteCode is already set.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The fallback text and the grey colour both come from the same isBlank
                        // test, so the text and its colour stay in step.
                        Text(
                            text = inviteCode.ifBlank { "暂无邀请码" },
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (inviteCode.isBlank()) Color(0xFF999999) else Color(0xFFFF7A45)
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                }
            }
        }
    )
}

/**
 * 复制文本到剪贴板；剪贴板服务不可用时返回 false。
 */
fun copyTextToClipboard(context: Context, text: String): Boolean {
    // getSystemService with a class returns null when the service is unavailable, and the elvis
    // operator turns that into false before any clip is set.
    val manager = context.getSystemService(ClipboardManager::class.java) ?: return false
    // The clip label is always "invite_code", whatever text is copied, and the new clip replaces
    // the current primary clip.
    manager.setPrimaryClip(ClipData.newPlainText("invite_code", text))
    return true
}
