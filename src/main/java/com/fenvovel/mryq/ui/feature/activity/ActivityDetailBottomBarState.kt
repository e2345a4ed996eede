/*
 * Text and colors for an owner status and a participant control, plus whether the participant
 * control is enabled.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.ui.graphics.Color

data class ActivityDetailBottomBarState(
    val ownerStatusLabel: String,
    val ownerStatusColor: Color,
    val participantLabel: String,
    val participantColor: Color,
    val participantEnabled: Boolean
)
