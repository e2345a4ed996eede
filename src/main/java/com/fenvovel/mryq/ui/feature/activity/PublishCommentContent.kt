/*
 * Builds the body of the comment publishing screen: a rounded input box holding the comment field
 * and a voice-input button, followed by a wrapping row of images. The caller owns all state and
 * passes it in as MutableState or SnapshotStateList. This class writes the comment text, the focus
 * flag and the voice-input flag. It hands the image list, picker launcher, preview state and
 * uploading list on to PublishCommentImages. The field's decoration box reads the same comment and
 * focus states, so typing or focusing hides the placeholder immediately.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.ui.components.FeedImagePreviewState

/**
 * Callable composable class. Each invoke reads the current state values, so recomposition follows
 * changes to any of the states passed in.
 */
class PublishCommentContent(
    private val commentTextStyle: TextStyle,
    private val orangeColor: Color,
    private val comment: MutableState<String>,
    private val isCommentFocused: MutableState<Boolean>,
    private val contentType: String,
    private val showVoiceInput: MutableState<Boolean>,
    private val images: SnapshotStateList<String>,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<@JvmWildcard Uri>>,
    private val imagePreviewState: FeedImagePreviewState,
    private val uploadingImages: MutableState<List<@JvmWildcard Uri>>,
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Box (
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp)
                    .clip(RoundedCornerShape(12.dp)) // 内容也裁剪，避免 TextField 顶出边界
                    .background(Color(0xFFF9F9F9))
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart) {
                // The 30dp end padding on the field keeps typed text from running under the 28dp
                // voice button, which sits at the top end of the same Box.
                BasicTextField(
                    value = comment.value,
                    onValueChange = { comment.value = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(end = 30.dp)
                        .onFocusChanged {
                            // Copies focus into shared state so CommentDecorationBox hides the
                            // placeholder as soon as the field gains focus, even while the text is
                            // still empty.
                            isCommentFocused.value = it.isFocused
                        },
                    textStyle = commentTextStyle,
                    cursorBrush = SolidColor(orangeColor),
                    decorationBox = { innerTextField -> CommentDecorationBox(
                        comment = comment,
                        isCommentFocused = isCommentFocused,
                        contentType = contentType,
                        commentTextStyle = commentTextStyle
                    )(innerTextField) },
                )

                // Only sets the shared showVoiceInput flag to true. Nothing in this class sets it
                // back to false.
                IconButton(
                    onClick = { showVoiceInput.value = true },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(28.dp),
                ) {
                }
            }
            Spacer(Modifier.height(14.dp))
            // Lets image items wrap onto new rows as their count grows, with 10dp gaps both
            // horizontally and vertically.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Passes the image list, picker launcher, preview state and uploading list through
                // unchanged. Whatever PublishCommentImages emits is laid out by the enclosing
                // FlowRow.
                PublishCommentImages(
                    images = images,
                    imagePickerLauncher = imagePickerLauncher,
                    imagePreviewState = imagePreviewState,
                    uploadingImages = uploadingImages
                )
            }
        }

    }
}
