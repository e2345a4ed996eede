/*
 * Shows a full-screen dimmed dialog whose publish card slides up from the bottom when it first
 * appears. A local visible flag starts false, and a one-shot effect sets it to true, which gives
 * AnimatedVisibility a change to animate. A tap on the dimmed backdrop calls onDismiss. The card's
 * actions are wired to onPublishDynamic, onGoVideoEdit and onCreateTopic.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 智能发布弹窗：底部卡片（发帖 / 约直播 / 发起投票），点击遮罩关闭。
 * onCreateGroup and onOpenLive have no button on the card.
 */
@Composable
fun SmartPublishDialog(
    onDismiss: () -> Unit,
    onCreateTopic: () -> Unit,
    onPublishDynamic: () -> Unit,
    onGoVideoEdit: () -> Unit,
    onCreateGroup: () -> Unit = {},
    onOpenLive: () -> Unit = {},
) {
    // Starts hidden and flips on once, so the card slides in when the dialog opens.
    var visible by remember { mutableStateOf(false) }
    // Keyed on Unit, so the flag flips only once per time the dialog opens.
    LaunchedEffect(Unit) { visible = true }
    // The platform default width is turned off so the backdrop Box can fill the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The backdrop has no ripple; tapping it closes the dialog, and the card sits at its
        // bottom centre.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The card starts half of its own height lower and rests 96dp above the navigation
            // bar.
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(bottom = 96.dp),
                enter = fadeIn() + slideInVertically { it / 2 },
            ) {
                // onGoVideoEdit is passed as the content's activity callback.
                SmartPublishDialogVisibleContent(
                    connectorDiameter = 56.dp,
                    onDismiss = onDismiss,
                    onNavigateToPublishDynamic = onPublishDynamic,
                    onNavigateToActivity = onGoVideoEdit,
                    onNavigateToPublishTopic = onCreateTopic,
                )
            }
        }
    }
}
