/*
 * Renders the login agreement dialog body as a centered column: a title, a tappable paragraph with
 * two linked document names, an agree button, a cancel button and a closing note. The class stores
 * four callbacks and keeps no other state. Each user action reaches the caller only through these
 * callbacks, so opening the documents and closing the dialog are left to the caller. A tap on a
 * link is matched to its callback through string annotations that are attached while the paragraph
 * is built.
 */
package com.fenvovel.mryq.ui.feature.login

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

/**
 * The callbacks run only in response to taps. The two link callbacks fire from the paragraph,
 * onAgree fires from the first button and onDismiss from the second.
 */
internal class LoginAgreementDialogContent(
    private val onUserAgreementClick: () -> Unit,
    private val onPrivacyPolicyClick: () -> Unit,
    private val onAgree: () -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * Declared as an operator so the caller can draw the content by calling the instance like a
     * function, inside any composable scope.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "用户协议及隐私政策",
                color = TextDark,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp
            )
            Spacer(modifier = Modifier.height(20.dp))

            // The first segment is 12 characters long. That puts the user agreement link at
            // offsets 12 through 17 and the privacy policy link at offsets 18 through 23. Tapping
            // offset 14, for example, falls only inside the first link's annotation.
            val annotatedString = buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = TextGray,
                        fontSize = 15.sp
                    )
                ) {
                    append("继续登录前，请阅读同意\n")
                }
                // The tag given here must match the tag that the click handler queries below. If
                // the two differ, taps on this link silently do nothing.
                pushStringAnnotation(
                    tag = "user_agreement",
                    annotation = "user_agreement"
                )
                withStyle(
                    SpanStyle(
                        color = LinkOrange,
                        fontSize = 15.sp
                    )
                ) {
                    append("《用户协议》")
                }
                // Closes the annotation so that it covers only the link text. Without this call,
                // the privacy link and the trailing text would also carry this tag, and a tap
                // there would fire both link callbacks.
                pop()
                pushStringAnnotation(
                    tag = "privacy_policy",
                    annotation = "privacy_policy"
                )
                withStyle(
                    SpanStyle(
                        color = LinkOrange,
                        fontSize = 15.sp
                    )
                ) {
                    append("《隐私政策》")
                }
                pop()
                withStyle(
                    SpanStyle(
                        color = TextGray,
                        fontSize = 15.sp
                    )
                ) {
                    append("\n及相关服务条款")
                }
            }
            // Both lookups run on every tap, each one returning only the annotations that cover
            // the tapped offset. A tap in the plain text matches neither tag and has no effect,
            // while a tap inside one link matches only that link's tag.
            ClickableText(
                text = annotatedString,
                style = LocalTextStyle.current.copy(
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp
                ),
                onClick = { offset ->
                    annotatedString
                        .getStringAnnotations(
                            tag = "user_agreement",
                            start = offset,
                            end = offset
                        )
                        .firstOrNull()
                        ?.let { onUserAgreementClick() }
                    annotatedString
                        .getStringAnnotations(
                            tag = "privacy_policy",
                            start = offset,
                            end = offset
                        )
                        .firstOrNull()
                        ?.let { onPrivacyPolicyClick() }
                }
            )

            Spacer(modifier = Modifier.height(28.dp))

            Button(
                onClick = onAgree,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = PillShape,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
            ) {
                Text(
                    text = "同意",
                    color = Color.White,
                    fontWeight = FontWeight.Medium,
                    fontSize = 16.sp
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The border gives this white button a visible pill outline against the dialog, using
            // the same shape as the button itself.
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
                Text(
                    text = "取消",
                    color = TextGray,
                    fontSize = 16.sp
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "不同意将无法继续登录问伴",
                color = Color(0xFFFFB4A8),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
