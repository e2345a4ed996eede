/*
 * Shows a full-screen modal asking the user to accept the user agreement and privacy policy, and
 * reports every choice through caller-supplied callbacks. The confirm button calls onAgree. The
 * secondary button and the back key both call onDismiss. Taps on the two bracketed titles in the
 * body text call the matching link callback, found by the tapped character offset. The composable
 * keeps no state of its own, so the caller decides when it is shown and must remove it after any
 * callback.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Black with alpha byte 0x99 (153 of 255, about 60% opaque), painted across the whole window by
 * the outer Box.
 */
private val DialogScrim = Color(0x99000000)
private val PrimaryOrange = Color(0xFFFF7E22)
private val TextDark = Color(0xFF1A1A1A)
private val TextGray = Color(0xFF999999)
/**
 * Same ARGB value as PrimaryOrange, so links and the confirm button share one colour.
 */
private val LinkOrange = Color(0xFFFF7E22)
/**
 * Used both to clip each button and to draw the secondary button's border, so the outline follows
 * the rounded shape.
 */
private val PillShape = RoundedCornerShape(24.dp)

/**
 * 用户协议及隐私政策弹窗
 */
@Composable
fun PrivacyPolicyConsentDialog(
    onAgree: () -> Unit,
    onDismiss: () -> Unit,
    onUserAgreementClick: () -> Unit = {},
    onPrivacyPolicyClick: () -> Unit = {},
    dismissHint: String = "不同意将无法继续使用问伴"
) {
    // Back press goes to onDismiss, but taps outside the card do nothing. With platform default
    // width off, the content can fill the window and the scrim covers the full screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DialogScrim),
            contentAlignment = Alignment.Center
        ) {
            // The card spans the window width minus 32dp on each side.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White
            ) {
                val linkColor = LinkOrange
                val textColor = TextDark
                val textGray = TextGray

                Column(
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 标题：用户协议及隐私政策
                    Text(
                        text = "用户协议及隐私政策",
                        color = textColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // 正文：欢迎使用问伴。请您仔细阅读并充分理解《用户协议》《隐私政策》及相关服务条款
                    val annotatedText = buildAnnotatedString {
                        withStyle(SpanStyle(color = textGray, fontSize = 15.sp)) {
                            append("欢迎使用问伴。请您仔细阅读并充分理解\n")
                        }
                        pushStringAnnotation(tag = "user_agreement", annotation = "user_agreement")
                        withStyle(SpanStyle(color = linkColor, fontSize = 15.sp)) {
                            append("《用户协议》")
                        }
                        // Without this pop, the user_agreement range would stay open and also
                        // cover the privacy title and the tail.
                        pop()
                        pushStringAnnotation(tag = "privacy_policy", annotation = "privacy_policy")
                        withStyle(SpanStyle(color = linkColor, fontSize = 15.sp)) {
                            append("《隐私政策》")
                        }
                        pop()
                        withStyle(SpanStyle(color = textGray, fontSize = 15.sp)) {
                            append("\n及相关服务条款")
                        }
                    }

                    // The style centres every line and sets a 24sp line height for the 15sp spans.
                    val style = LocalTextStyle.current.copy(
                        textAlign = TextAlign.Center,
                        lineHeight = 24.sp
                    )
                    // The click lambda is remembered with the text and both callbacks as keys, so
                    // it is rebuilt whenever any of them changes.
                    ClickableText(
                        text = annotatedText,
                        style = style,
                        onClick = remember(annotatedText, onUserAgreementClick, onPrivacyPolicyClick) {
                            { offset: Int ->
                                annotatedText.getStringAnnotations(tag = "user_agreement", start = offset, end = offset)
                                    .firstOrNull()?.let { onUserAgreementClick() }
                                // This check runs on its own rather than as an else, but the two
                                // ranges do not overlap, so at most one callback fires per tap.
                                // For example, the lead-in fills offsets 0–18 (18 characters plus
                                // the newline), so 《用户协议》 takes 19–24. A tap at 20 calls
                                // onUserAgreementClick, and a tap at 5 calls nothing.
                                annotatedText.getStringAnnotations(tag = "privacy_policy", start = offset, end = offset)
                                    .firstOrNull()?.let { onPrivacyPolicyClick() }
                            }
                        }
                    )

                    Spacer(modifier = Modifier.height(28.dp))

                    // 确认并授权
                    Button(
                        onClick = onAgree,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = PillShape,
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                    ) {
                        Text("确认并授权", color = Color.White, fontWeight = FontWeight.SemiBold)
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // 暂不登录
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .border(1.dp, Color(0xFFE8E8E8), PillShape),
                        shape = PillShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                    ) {
                        Text("暂不登录", color = textColor)
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // 提示文案
                    Text(
                        text = dismissHint,
                        color = Color(0xFFFFB4A8),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
