/*
 * Shows a voice assistant card that drops from the top of the screen over a dimmed backdrop and
 * lists five example phrases as tappable pills. Each pill calls its own callback directly and does
 * not close the dialog, so closing is left to the caller. A tap on the backdrop calls onDismiss,
 * while taps on the card itself are absorbed.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 语音助手弹窗：顶部下拉卡片（底部中间弧形凸出），列出可用语音指令，点击遮罩关闭。
 */
@Composable
fun VoiceAssistantDialog(
    onDismiss: () -> Unit,
    onAddFavorite: () -> Unit,
    onOrderFood: () -> Unit,
    onCall120: () -> Unit,
    onAddCommunityTopic: () -> Unit,
    onInviteJoinInvite: () -> Unit,
) {
    // Pairs of label and callback, drawn in this order; the list is rebuilt on every
    // recomposition.
    val actions = listOf(
        "添加收藏" to onAddFavorite,
        "帮我点餐" to onOrderFood,
        "呼叫120" to onCall120,
        "发布社区话题" to onAddCommunityTopic,
        "邀请好友加入" to onInviteJoinInvite,
    )
    // The platform default width is turned off so the card can span the screen from edge to edge.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The backdrop aligns its child to the top, so the card hangs from the top edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.TopCenter,
        ) {
            // An empty click handler with no ripple absorbs taps on the card, so they never reach
            // the backdrop and close the dialog.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
                shape = VoiceAssistantDialogShape(),
                color = Color(0xFFFFF9EE),
            ) {
                // statusBarsPadding keeps the prompt below the status bar, because the card starts
                // at the very top of the screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 20.dp)
                        .padding(top = 16.dp, bottom = 56.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = "我是您的专属AI陪伴管家“小伴”，您可以这样对我说：",
                        color = Color(0xFF333333),
                        fontSize = 15.sp,
                        lineHeight = 21.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                    // Each 40dp pill runs its paired action, and its label is shown wrapped in
                    // quotation marks.
                    actions.forEach { (label, action) ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp)
                                .clickable(onClick = action),
                            shape = RoundedCornerShape(20.dp),
                            color = Color.White,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // The label is centred inside its pill.
                                Text(text = "“$label”", color = Color(0xFFFF4F4F), fontSize = 14.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
