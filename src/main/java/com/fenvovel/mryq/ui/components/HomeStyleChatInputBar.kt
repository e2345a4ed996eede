/*
 * Builds the chat input bar: a white column with an optional top divider, then a padded box
 * holding a rounded, shadowed white surface, which hands the actual row to
 * HomeStyleChatInputBarContent. The composable accepts two sets of parameter names, and the second
 * set defaults to the first. From them it works out send-button visibility, the disabled state and
 * height limits. It holds two pieces of state that the content reads and updates through
 * callbacks: whether a voice gesture is being prepared, and the line count the text field reports.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.utils.stableNavigationBarsPadding

/**
 * Default send-button background; brandColor and sendBackgroundColor both fall back to it.
 */
internal val InputBrand = Color(0xFFFD6D03)
internal val InputModeIconSize = 18.dp
private val HomeChatInputTextSize = 15.sp
private val HomeChatInputLineHeight = 20.sp
/**
 * Font padding is off and line height is trimmed at both ends, so 15sp glyphs sit centred in a
 * 20sp line without extra space above the first line or below the last.
 */
internal val HomeChatInputTextStyle = TextStyle(
    fontSize = HomeChatInputTextSize,
    lineHeight = HomeChatInputLineHeight,
    color = Color(0xFF333333),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both
    )
)
/**
 * Uses the same size and line metrics as the input style, so switching between placeholder and
 * typed text does not shift the baseline.
 */
internal val HomeChatInputPlaceholderStyle = TextStyle(
    fontSize = HomeChatInputTextSize,
    lineHeight = HomeChatInputLineHeight,
    color = Color(0xFFBBBBBB),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both
    )
)
val HomeChatControlBorderWidth = 1.dp
val HomeChatControlBorderColor = Color(0xFFF6F6F6)
/**
 * A 10dp blur moved 3dp down at 30% alpha, giving a soft shadow mostly below the control.
 */
private val HomeChatControlShadow = Shadow(
    radius = 10.dp,
    color = Color(0xFFD9D9D9),
    spread = 0.dp,
    offset = DpOffset(0.dp, 3.dp),
    alpha = 0.30f
)

/**
 * Draws the shadow outside the given shape; the Surface below sets shadowElevation to 0, so this
 * is the only shadow drawn.
 */
fun Modifier.homeChatControlShadow(shape: Shape): Modifier =
    this.dropShadow(shape = shape, shadow = HomeChatControlShadow)

@Composable
fun HomeStyleChatInputBar(
    value: String = "",
    onValueChange: (String) -> Unit = {},
    placeholder: String,
    hint: String = placeholder,
    isVoiceMode: Boolean,
    onVoiceModeChange: (Boolean) -> Unit = {},
    enabled: Boolean = true,
    showEmojiButton: Boolean = true,
    minHeight: Float = 0f,
    isLocked: Boolean = false,
    onVoicePressStart: () -> Boolean = { false },
    onVoicePressEnd: (Boolean) -> Unit = {},
    onRecordingStateChange: (Boolean, Boolean) -> Unit = { _, _ -> },
    onEmojiClick: () -> Unit = {},
    onAddClick: () -> Unit = {},
    isSending: Boolean = false,
    canSend: Boolean? = null,
    sendBackgroundColor: Color = InputBrand,
    onSendClick: () -> Unit,
    modifier: Modifier = Modifier,
    showVoiceButton: Boolean = true,
    showAddButton: Boolean = true,
    showTopDivider: Boolean = true,
    includeNavigationBarsPadding: Boolean = true,
    cornerRadius: Dp = 24.dp,
    borderWidth: Dp = HomeChatControlBorderWidth,
    borderColor: Color = HomeChatControlBorderColor,
    controlHeight: Dp = 44.dp,
    maxLines: Int = 1,
    autoFocusOnShow: Boolean = false,
    // Names the group chat uses for the parameters above. The send button also shows for a blank
    // text when alwaysShowSendButton is set and sending is not disabled (e.g. images picked).
    text: String = value,
    onTextChange: (String) -> Unit = onValueChange,
    onVoiceModeToggle: (Boolean) -> Unit = onVoiceModeChange,
    voiceCancelThresholdPx: Float = minHeight,
    onRequestStartRecording: () -> Boolean = onVoicePressStart,
    onFinishRecording: (Boolean) -> Unit = onVoicePressEnd,
    onMenuClick: () -> Unit = onEmojiClick,
    onPlusClick: () -> Unit = onAddClick,
    brandColor: Color = sendBackgroundColor,
    alwaysShowSendButton: Boolean = false,
    isSendDisabled: Boolean = false,
    isRecording: Boolean = false,
    voiceCancelPending: Boolean = false,
    isKeyboardOpen: Boolean = false,
) {
    // From here on only these locals are read, so an explicitly passed group-chat name wins over
    // the matching home-style parameter. Note that minHeight takes the value of
    // voiceCancelThresholdPx.
    val value = text
    val onValueChange = onTextChange
    val onVoiceModeChange = onVoiceModeToggle
    val minHeight = voiceCancelThresholdPx
    val onVoicePressStart = onRequestStartRecording
    val onVoicePressEnd = onFinishRecording
    val onEmojiClick = onMenuClick
    val onAddClick = onPlusClick
    val sendBackgroundColor = brandColor
    // An explicit canSend always wins. Otherwise, with alwaysShowSendButton set, sending is
    // allowed unless it is disabled and the text is blank: "" with isSendDisabled false gives
    // true, "" with true gives false, and "hi" with true gives true. Without the flag the result
    // is null, so the text check below decides.
    val canSend = canSend ?: if (alwaysShowSendButton) !isSendDisabled || value.isNotBlank() else null
    // Hoisted here and passed down with a setter, so the flag lives as long as this bar stays in
    // composition.
    var isPreparingVoiceGesture by remember { mutableStateOf(false) }
    // Line count reported back by the content through onMultiLineCountChange; it starts at 1
    // (single line).
    var multiLineText by remember { mutableIntStateOf(1) }
    // Re-runs on every text change. A blank value resets the count so the next text starts from a
    // single-line layout; isMultiLineLayout also checks for blank text, so the layout collapses in
    // the same frame.
    LaunchedEffect(value) {
        if (value.isBlank()) multiLineText = 1
    }
    val effectiveCanSend = canSend ?: (value.isNotBlank())
    // While a send is in flight the button is hidden even if the text could be sent.
    val shouldShowSendButton = effectiveCanSend && !isSending
    // Kept apart from enabled; both are passed down, so the content can treat locked or sending
    // differently from a plain disabled bar.
    val controlsDisabled = isSending || isLocked
    val isMultiLineEnabled = maxLines > 1
    // All three must hold: more than one line allowed, non-blank text, and the content reporting
    // more than one line.
    val isMultiLineLayout = maxLines > 1 && value.isNotBlank() && multiLineText > 1
    val controlShape = RoundedCornerShape(cornerRadius)
    // Each extra allowed line lets the control grow by 22dp.
    val maxHeight = if (isMultiLineEnabled) {
        val extraLines = maxLines - 1
        // For example, maxLines 4 with a 44dp control gives 44 + 3 × 22 = 110dp.
        controlHeight + (extraLines * 22).dp
    } else {
        controlHeight
    }
    // In multi-line layout the height follows the content between controlHeight and maxHeight;
    // otherwise it is fixed at controlHeight. The border reuses the control shape, so it matches
    // the surface corners.
    val inputModifier = Modifier
        .fillMaxWidth()
        .then(
            if (isMultiLineEnabled && isMultiLineLayout) {
                Modifier
                    .heightIn(min = controlHeight, max = maxHeight)
                    .wrapContentHeight()
            } else {
                Modifier.height(controlHeight)
            }
        )
        .border(borderWidth, borderColor, controlShape)

    // The caller's modifier comes before the white background, so any size or padding it sets also
    // bounds the background.
    Column(
        modifier = modifier.background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showTopDivider) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFFEEEEEE)
            )
        }

        // The navigation-bar inset comes first, so the 16dp/10dp padding sits inside it rather
        // than overlapping the system bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (includeNavigationBarsPadding) {
                        Modifier.stableNavigationBarsPadding()
                    } else {
                        Modifier
                    }
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .homeChatControlShadow(controlShape),
                shape = controlShape,
                color = Color.White,
                shadowElevation = 0.dp
            ) {
                // In multi-line layout the row is top-aligned with 10dp vertical padding so text
                // grows downward; otherwise the controls are vertically centred with no padding.
                HomeStyleChatInputBarContent(
                    isVoiceMode = isVoiceMode,
                    inputModifier = inputModifier,
                    isMultiLineEnabled = isMultiLineEnabled,
                    autoFocusOnShow = autoFocusOnShow,
                    value = value,
                    showVoiceButton = showVoiceButton,
                    showAddButton = showAddButton,
                    shouldShowSendButton = shouldShowSendButton,
                    controlsDisabled = controlsDisabled,
                    enabled = enabled,
                    onVoiceModeChange = onVoiceModeChange,
                    minHeight = minHeight,
                    onVoicePressStart = onVoicePressStart,
                    onRecordingStateChange = onRecordingStateChange,
                    onVoicePressEnd = onVoicePressEnd,
                    isLocked = isLocked,
                    showEmojiButton = showEmojiButton,
                    isPreparingVoiceGesture = isPreparingVoiceGesture,
                    onPreparingVoiceGestureChange = { isPreparingVoiceGesture = it },
                    placeholder = placeholder,
                    hint = hint,
                    isMultiLineLayout = isMultiLineLayout,
                    rowAlignment = if (isMultiLineLayout) Alignment.Top else Alignment.CenterVertically,
                    rowVerticalPadding = if (isMultiLineLayout) 10.dp else 0.dp,
                    isSending = isSending,
                    sendBackgroundColor = sendBackgroundColor,
                    onSendClick = onSendClick,
                    onValueChange = onValueChange,
                    maxLines = maxLines,
                    onEmojiClick = onEmojiClick,
                    onAddClick = onAddClick,
                    multiLineCount = multiLineText,
                    onMultiLineCountChange = { multiLineText = it }
                )
            }
        }
    }
}
