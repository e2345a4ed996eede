/*
 * Renders the body of a friend-request message dialog as a stateless composable. The caller owns
 * the chosen template, the custom text, the scroll state and the final message string; this code
 * only reads them and reports edits through callbacks. Tapping a template row or editing the text
 * each pushes updates to both pieces of state, so only one source looks active at a time. The
 * confirm button forwards the caller-supplied resolvedMessage unchanged rather than building it
 * here. While isSubmitting is true, every control is disabled and the confirm label becomes a
 * spinner, so the caller must clear the flag to re-enable the form.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 好友申请常用语，可单选；与自由输入互斥。 */
internal val FRIEND_REQUEST_MESSAGE_TEMPLATES = listOf(
    "你好，我想加你为好友",
    "我们在活动中见过，想认识一下",
    "我们有共同的兴趣爱好，交个朋友吧",
    "我是你的邻居，加个好友方便联系",
)

/**
 * 好友申请留言弹窗：
 * - 顶部标题（向 xxx 发送申请）；
 * - 常用语列表（单选）与底部自由输入框，输入非空内容会清除当前勾选；
 * - 点选常用语会清空自由输入内容（保证语义互斥）；
 * - 操作按钮：重置（清除勾选与输入）+ 确认发送。
 */
@Composable
private fun FriendRequestMessageContent(
    nickname: String,
    orange: Color,
    isSubmitting: Boolean,
    selectedTemplate: String?,
    customMessage: String,
    scrollState: ScrollState,
    resolvedMessage: String,
    onSelectedTemplateChange: (String?) -> Unit,
    onCustomMessageChange: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Vertical stack in this order: the header, the orange hint line, the scrollable template and
    // input box, the optional character counter, then the button row.
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        // 顶部 header：居中显示"好友申请" + 可选的目标昵称副标题，关闭按钮贴右
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The title column is aligned Center within the header Box, while the close icon is
            // aligned CenterEnd, so the title stays centered whether or not the icon is present.
            Column(
                modifier = Modifier
                    .align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "好友申请",
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The subtitle appears only when the nickname has non-whitespace content; a long
                // nickname is cut to one line with an ellipsis.
                if (nickname.isNotBlank()) {
                    Text(
                        text = "向 $nickname 发送申请",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The close icon is removed entirely during submission rather than disabled, so the
            // dialog cannot be dismissed from here mid-request.
            if (!isSubmitting) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(20.dp)
                        .clickable(onClick = onDismiss),
                    tint = Color(0xFF999999)
                )
            }
        }

        Text(
            text = "选择一条常用语，或在底部自行填写",
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
            color = orange,
            fontSize = 13.sp
        )

        // 常用语列表与自定义输入框放在带描边的圆角容器内，内容可滚动
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(
                    color = Color(0xFFF7F7F7),
                    shape = RoundedCornerShape(8.dp)
                )
                .border(
                    width = 1.dp,
                    color = Color(0xFFEDEDED),
                    shape = RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The list and the text field share this one Column, which is capped at 320dp and
            // scrolls through the caller's scrollState, so the input can scroll out of view when
            // the content is taller than the cap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .verticalScroll(scrollState)
            ) {
                // A row shows as selected only if it matches selectedTemplate and customMessage is
                // blank. A non-blank custom text therefore hides the tick even if the caller still
                // holds a template. Whitespace-only text leaves the tick visible, because it is
                // blank.
                FRIEND_REQUEST_MESSAGE_TEMPLATES.forEachIndexed { index, template ->
                    val selected = selectedTemplate == template && customMessage.isBlank()
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isSubmitting) {
                                // Tapping the ticked row passes null, which deselects it; tapping
                                // any other row selects that row. Either way the custom text is
                                // then cleared.
                                onSelectedTemplateChange(if (selected) null else template)
                                onCustomMessageChange("")
                            }
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = template,
                            modifier = Modifier.weight(1f),
                            color = if (selected) orange else Color(0xFF333333),
                            fontSize = 14.sp
                        )
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(if (selected) orange else Color.Transparent)
                                .border(
                                    width = 1.dp,
                                    color = if (selected) orange else Color(0xFFCCCCCC),
                                    shape = CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            if (selected) {
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = Color.White
                                )
                            }
                        }
                    }
                    // With four templates, dividers follow indices 0 to 2 only, so no line sits
                    // between the last template and the input box.
                    if (index != FRIEND_REQUEST_MESSAGE_TEMPLATES.lastIndex) {
                        HorizontalDivider(thickness = 1.dp, color = Color(0xFFE9E9E9))
                    }
                }

                // 自定义留言输入框：填入即视为放弃预设（被动清除预设）
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .height(72.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The decorationBox draws only the raw field, with no placeholder or border;
                    // the surrounding Box supplies padding and a fixed 72dp height.
                    BasicTextField(
                        value = customMessage,
                        enabled = !isSubmitting,
                        onValueChange = {
                            onCustomMessageChange(it.take(200))
                            if (it.take(200).isNotBlank()) {
                                // The template is cleared only for non-blank text; typing spaces
                                // keeps it. Input is cut to 200 characters before reporting, so
                                // pasting 250 characters stores the first 200.
                                onSelectedTemplateChange(null)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        textStyle = TextStyle(color = Color.Black, fontSize = 14.sp, lineHeight = 20.sp),
                        decorationBox = { innerTextField ->
                            innerTextField()
                        }
                    )
                }
            }
        }

        // The counter uses isNotEmpty, so whitespace-only text still shows a count such as
        // "3/200". The count reflects the caller's stored value, which is at most 200 when it
        // comes from this field.
        if (customMessage.isNotEmpty()) {
            Text(
                text = "${customMessage.length}/200",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 6.dp),
                color = Color(0xFFBBBBBB),
                fontSize = 12.sp
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Reset sends null and "" through the same callbacks as manual edits, so the caller
            // sees it as an ordinary deselect plus clear.
            OutlinedButton(
                onClick = {
                    onSelectedTemplateChange(null)
                    onCustomMessageChange("")
                },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color(0xFFF7F7F7),
                    contentColor = Color(0xFF999999)
                ),
                border = BorderStroke(1.dp, Color(0xFFE0E0E0))
            ) {
                Text("重置", fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }

            // Confirm sends whatever resolvedMessage the caller passed in; this code does not
            // check it against the current selection or text. A blank string is forwarded as-is.
            Button(
                onClick = { onConfirm(resolvedMessage) },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = orange
                )
            ) {
                // During submission the spinner replaces the label inside the same 44dp button, so
                // the button keeps its size while disabled.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("申请好友", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
