package com.fenvovel.mryq.ui.feature.privacy

import androidx.compose.runtime.Composable
import com.fenvovel.mryq.ui.components.PrivacyPolicyConsentDialog

/**
 * 启动时的用户协议及隐私政策弹窗（未同意前显示）
 *
 * @param onDismiss 关闭弹窗（返回键或「暂不登录」），之后显示 [PrivacyPolicyGate]
 * @param onAgree 确认并授权
 * @param onDisagree 不同意
 * @param onSwitchToGate 改由 [PrivacyPolicyGate] 承接
 * @param onOpenUserAgreement 打开《用户协议》页面
 * @param onOpenPrivacyPolicy 打开《隐私政策》页面
 */
@Composable
fun PrivacyPolicyDialog(
    onDismiss: () -> Unit,
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    onSwitchToGate: () -> Unit,
    onOpenUserAgreement: () -> Unit = {},
    onOpenPrivacyPolicy: () -> Unit = {}
) {
    PrivacyPolicyConsentDialog(
        onAgree = onAgree,
        onDismiss = onDismiss,
        onUserAgreementClick = onOpenUserAgreement,
        onPrivacyPolicyClick = onOpenPrivacyPolicy
    )
}
