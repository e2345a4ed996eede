/*
 * Renders the inside of the chat input pill, choosing between a hold-to-talk area and a text field
 * with trailing buttons from isVoiceMode. All state and callbacks come in through the constructor,
 * and the instance is drawn by calling it as a composable through invoke(). In voice mode, a
 * keyboard icon switches back to text. A VoicePressGestureHandler attached with pointerInput
 * reports press start, recording-state changes and press end, and the hint text follows the
 * transcribing, recording and cancel-pending flags. In text mode, a BasicTextField writes its
 * focus into the shared isInputFocused state and its measured line count into the shared
 * inputLineCount state; the trailing slot shows send when canSendNow, otherwise the add button.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R

/** 输入栏内容：语音模式下为按住说话区域，否则为输入框 + 表情、发送或加号按钮 */
internal class ChatInputBarContent(
    private val isVoiceMode: Boolean,
    private val pillContentModifier: Modifier,
    private val isMultiline: Boolean,
    private val centerPlaceholderWhenEmpty: Boolean,
    private val value: String,
    private val showEmojiButton: Boolean,
    private val showAddButton: Boolean,
    private val canSendNow: Boolean,
    private val voiceBusy: Boolean,
    private val isRecording: Boolean,
    private val onVoiceModeChange: (Boolean) -> Unit,
    private val voiceCancelThresholdPx: Float,
    private val onVoicePressStart: () -> Boolean,
    private val onRecordingStateChange: (Boolean, Boolean) -> Unit,
    private val onVoicePressEnd: (Boolean) -> Unit,
    private val isTranscribing: Boolean,
    private val voiceCancelPending: Boolean,
    private val isInputFocused: MutableState<Boolean>,
    private val idlePlaceholder: String,
    private val isInputExpanded: Boolean,
    private val rowVerticalAlignment: Alignment.Vertical,
    private val iconTopPadding: Dp,
    private val isSending: Boolean,
    private val sendTextColor: Color,
    private val onSendClick: () -> Unit,
    private val onValueChange: (String) -> Unit,
    private val inputMaxLines: Int,
    private val onEmojiClick: () -> Unit,
    private val onAddClick: () -> Unit,
    private val inputLineCount: MutableIntState,
    private val placeholder: String,
) {
    /**
     * The operator form lets a built instance be drawn as ChatInputBarContent(...)(), so every
     * input is fixed for that composition.
     */
    @Composable
    operator fun invoke() {
        // Only used as the spacer between the emoji icon and whatever follows it.
        val gap = 10.dp
        if (isVoiceMode) {
            Row(
                modifier = pillContentModifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keyed on the callback so the click lambda keeps the same identity across
                // recompositions until onVoiceModeChange itself changes.
                val onKeyboardClick = remember(onVoiceModeChange) {
                    { onVoiceModeChange(false) }
                }
                // Disabled while voiceBusy or isRecording, so the user cannot leave voice mode in
                // the middle of a recording.
                Image(
                    painter = painterResource(id = R.drawable.home_jp),
                    contentDescription = "键盘输入",
                    modifier = Modifier
                        .size(InputModeIconSize)
                        .clickable(
                            enabled = !voiceBusy && !isRecording,
                            onClick = onKeyboardClick,
                        ),
                    contentScale = ContentScale.Fit,
                )
                // While voiceBusy no gesture handler is attached, so presses on the area do
                // nothing, although the hint text is still drawn.
                val pressModifier = if (voiceBusy) {
                    Modifier
                } else {
                    // The handler is rebuilt whenever any of its four inputs change, so it never
                    // holds stale callbacks or an old cancel threshold.
                    val pressHandler = remember(
                        onVoicePressStart,
                        onRecordingStateChange,
                        voiceCancelThresholdPx,
                        onVoicePressEnd,
                    ) {
                        VoicePressGestureHandler(
                            onVoicePressStart = onVoicePressStart,
                            onRecordingStateChange = onRecordingStateChange,
                            voiceCancelThresholdPx = voiceCancelThresholdPx,
                            onVoicePressEnd = onVoicePressEnd,
                        )
                    }
                    // Both values act as pointerInput keys, so a new threshold or a rebuilt
                    // handler restarts the gesture coroutine with the new pressHandler as its
                    // block.
                    Modifier.pointerInput(voiceCancelThresholdPx, pressHandler)
                }
                // weight(1f) gives the press area all row width left after the icon, and
                // fillMaxHeight makes the full pill height pressable.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .then(pressModifier),
                    contentAlignment = Alignment.Center,
                ) {
                    // Order sets precedence: transcribing wins over recording. For example, with
                    // isTranscribing and isRecording both true, the text is "识别中...";
                    // cancel-pending only matters while recording.
                    val voiceHintText = when {
                        isTranscribing -> "识别中..."
                        isRecording && voiceCancelPending -> "松开取消"
                        isRecording -> "松手发送"
                        else -> "按住说话"
                    }
                    // Red is used only when a recording would be cancelled on release; every other
                    // state, including transcribing, uses the dark gray.
                    val hintColor = when {
                        isRecording && voiceCancelPending -> Color(0xFFD94A4A)
                        else -> Color(0xFF333333)
                    }
                    Text(
                        text = voiceHintText,
                        color = hintColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        } else {
            // Reading the MutableState during composition makes a focus change recompose this
            // content.
            val isFocused = isInputFocused.value
            // The centered placeholder needs all of these: single line, the feature enabled, blank
            // text, no focus, and no emoji, add or send control visible. For example, a value of "
            // " counts as blank, but focusing the field hides it.
            val showCenterPlaceholder =
                !isMultiline && centerPlaceholderWhenEmpty && value.isBlank() &&
                    !isFocused && !showEmojiButton && !showAddButton && !canSendNow
            // Local helper so the focus callback below writes the shared state through one place.
            fun setInputFocused(value: Boolean) {
                isInputFocused.value = value
            }
            Box(
                modifier = pillContentModifier,
                contentAlignment = Alignment.TopStart,
            ) {
                // Drawn in the outer Box behind the Row, so it is centered across the whole pill
                // width rather than inside the text field's narrower slot.
                if (showCenterPlaceholder) {
                    Text(
                        text = idlePlaceholder,
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.Center)
                            .padding(horizontal = 12.dp),
                        style = HomeChatInputPlaceholderStyle,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // When expanded, the row wraps its content with 8dp vertical padding so it can
                // grow with the text; otherwise it fills the pill's fixed height.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (isInputExpanded) Modifier.padding(vertical = 8.dp) else Modifier.fillMaxHeight())
                        .padding(start = 12.dp, end = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = rowVerticalAlignment,
                ) {
                    val onVoiceClick = remember(onVoiceModeChange) {
                        { onVoiceModeChange(true) }
                    }
                    // Disabled only by voiceBusy, so a busy voice pipeline cannot be re-entered
                    // from text mode.
                    Image(
                        painter = painterResource(id = R.drawable.home_yy),
                        contentDescription = "语音输入",
                        modifier = Modifier
                            .padding(top = iconTopPadding)
                            .size(InputModeIconSize)
                            .clickable(
                                enabled = !voiceBusy,
                                onClick = onVoiceClick,
                            ),
                        contentScale = ContentScale.Fit,
                    )
                    // Remembered without keys, so one lambda instance is reused for every focus
                    // change on the field.
                    val onFocusChanged = remember { { state: FocusState -> setInputFocused(state.isFocused) } }
                    val fieldModifier = Modifier
                        .weight(1f)
                        .then(if (isInputExpanded) Modifier else Modifier.fillMaxHeight())
                        .padding(horizontal = 10.dp)
                        .onFocusChanged(onFocusChanged)
                    // The IME Send action only calls onSendClick when canSendNow; keying on it
                    // makes the lambda see the current value instead of the first one.
                    val onSendAction = remember(canSendNow, onSendClick) {
                        { _: KeyboardActionScope -> if (canSendNow) onSendClick() }
                    }
                    // Asks the soft keyboard to show a Send action key, which keyboardActions
                    // routes to onSendAction.
                    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send)
                    val keyboardActions = KeyboardActions(onSend = onSendAction)
                    // Line counts are clamped to at least 1, so an empty layout still reports one
                    // line. The state is written only on change; for example, a layout of 3 lines
                    // while the state holds 1 writes 3, and a later layout of 3 writes nothing.
                    val onTextLayout = remember {
                        { result: TextLayoutResult ->
                            val nextCount = result.lineCount.coerceAtLeast(1)
                            if (nextCount != inputLineCount.intValue) {
                                inputLineCount.intValue = nextCount
                            }
                        }
                    }
                    // Input is disabled while isSending. singleLine follows !isMultiline, and the
                    // cursor takes the send text color. The decoration box builds an
                    // InputDecorationContent from the current value, the centered-placeholder
                    // flag, the expansion state and the placeholder, then invokes it with
                    // innerTextField.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = fieldModifier,
                        enabled = !isSending,
                        textStyle = HomeChatInputTextStyle,
                        keyboardOptions = keyboardOptions,
                        keyboardActions = keyboardActions,
                        singleLine = !isMultiline,
                        maxLines = inputMaxLines,
                        onTextLayout = onTextLayout,
                        cursorBrush = SolidColor(sendTextColor),
                        decorationBox = { innerTextField ->
                            InputDecorationContent(
                                value = value,
                                showCenteredPlaceholder = showCenterPlaceholder,
                                isInputExpanded = isInputExpanded,
                                placeholder = placeholder,
                            )(innerTextField)
                        },
                    )
                    // The emoji icon is disabled while sending and is always followed by the gap
                    // spacer, so it never touches the next control.
                    if (showEmojiButton) {
                        Image(
                            painter = painterResource(id = R.drawable.xiaoliian),
                            contentDescription = "表情",
                            modifier = Modifier
                                .padding(top = iconTopPadding)
                                .size(24.dp)
                                .clickable(enabled = !isSending, onClick = onEmojiClick),
                            contentScale = ContentScale.Fit,
                        )
                        Spacer(modifier = Modifier.width(gap))
                    }
                    // The send pill and the add icon never show together: send takes the slot
                    // whenever canSendNow, and add appears only otherwise.
                    if (canSendNow) {
                        Box(
                            modifier = Modifier
                                .padding(top = iconTopPadding)
                                .clip(RoundedCornerShape(16.dp))
                                .background(InputBrand)
                                .clickable(onClick = onSendClick)
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // White label on the InputBrand-colored rounded pill; its size comes
                            // from the 14dp by 6dp padding around this text.
                            Text(
                                text = "发送",
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    } else if (showAddButton) {
                        // Shown only when there is nothing to send and showAddButton is set; it is
                        // disabled while sending, like the emoji icon.
                        Image(
                            painter = painterResource(id = R.drawable.home_jia),
                            contentDescription = "更多",
                            modifier = Modifier
                                .padding(top = iconTopPadding)
                                .size(24.dp)
                                .clickable(enabled = !isSending, onClick = onAddClick),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }
        }
    }
}
