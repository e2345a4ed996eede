/*
 * Supplies the decoration for the comment text field as a callable object. Its invoke wraps the
 * field's inner text in BasicTextFieldDecorationBox and passes a gray placeholder chosen by
 * contentType. It reads the shared comment and focus states on each call, so the placeholder
 * appears or disappears as those states change.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextStyle
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox

/**
 * Implemented as a callable class so a fresh instance can be built inside decorationBox and
 * invoked at once with innerTextField.
 */
class CommentDecorationBox(
    private val comment: MutableState<String>,
    private val isCommentFocused: MutableState<Boolean>,
    private val contentType: String,
    private val commentTextStyle: TextStyle
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(
        innerTextField: @Composable (() -> Unit)
    ) {
        BasicTextFieldDecorationBox(
            // Placeholder is shown only while the comment is empty and unfocused
            isEmpty = comment.value.isEmpty() && !isCommentFocused.value,
            placeholder = { CommentPlaceholder(contentType, commentTextStyle) },
            innerTextField = innerTextField,
            contentAlignment = Alignment.TopStart,
            fillMaxSize = true,
        )
    }
}

/** 输入框占位文字：活动与课程各自的提示。 */
@Composable
private fun CommentPlaceholder(contentType: String, commentTextStyle: TextStyle) {
    // Any contentType other than exactly "course" gets the activity wording. The text color is
    // forced to a fixed gray, while the other style settings come from commentTextStyle.
    androidx.compose.material3.Text(
        text = if (contentType == "course") "分享你对这门课程的感受吧…" else "分享你对这个活动的感受吧…",
        style = commentTextStyle.copy(color = androidx.compose.ui.graphics.Color(0xFF999999)),
    )
}
