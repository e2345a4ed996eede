/*
 * Lays out the publish-comment screen as a scrollable column of three white rounded cards for
 * info, rating and tags, and comment input, and adds a modal voice-input sheet on top. The caller
 * owns every MutableState, snapshot list and snapshot map passed in. The cards and the sheet read
 * and write that shared state, so a change made in one part recomposes the others. The sheet is
 * shown whenever showVoiceInputState is true. Dismissing it resets all three voice flags and stops
 * the recorder.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.components.RuntimePermissionRequester

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own, only references passed in by the caller, so two instances built from
 * the same holders render the same screen.
 */
internal class PublishCommentScreenContent(
    private val voiceRecorder: AsrVoiceRecorder,
    private val dateText: String,
    private val locationText: String,
    private val titleText: String,
    private val darkText: Color,
    private val contentType: String,
    private val ratings: SnapshotStateMap<String, Int>,
    private val orangeColor: Color,
    private val lightOrangeBg: Color,
    private val isLoadingPresetTagsState: MutableState<Boolean>,
    private val presetTagsState: MutableState<List<String>>,
    private val selectedTags: SnapshotStateList<String>,
    private val grayText: Color,
    private val isAnonymousState: MutableState<Boolean>,
    private val commentTextStyle: TextStyle,
    private val commentState: MutableState<String>,
    private val isCommentFocusedState: MutableState<Boolean>,
    private val showVoiceInputState: MutableState<Boolean>,
    private val images: SnapshotStateList<String>,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val imagePreviewState: FeedImagePreviewState,
    private val uploadingImagesState: MutableState<List<Uri>>,
    private val isRecordingVoiceState: MutableState<Boolean>,
    private val isRecognizingVoiceState: MutableState<Boolean>,
    private val navBarBottomInset: Dp,
    private val context: Context,
    private val permissionRequester: RuntimePermissionRequester,
    private val coroutineScope: CoroutineScope
) {
    /**
     * The opt-in is needed because material3 marks ModalBottomSheet as experimental. The operator
     * form lets an instance be called like a composable function with only the padding.
     */
    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Modifier order matters here: the outer padding(paddingValues) keeps the caller's insets
        // outside the scrolling area, while the 12.dp padding comes after verticalScroll and so
        // scrolls together with the cards.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color.White
            ) {
                PublishCommentInfoCard(dateText, locationText, titleText, darkText, contentType)
            }
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color.White
            ) {
                // Receives the ratings map and selectedTags list directly, so any change made
                // inside the card lands in the caller's state without a callback.
                PublishCommentRatingCard(
                    ratings,
                    darkText,
                    orangeColor,
                    lightOrangeBg,
                    isLoadingPresetTagsState,
                    presetTagsState,
                    selectedTags,
                    grayText,
                    isAnonymousState
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The minimum height keeps the input card at least 240.dp tall even when the comment
            // is empty. The column scrolls, so the card can still grow past that height.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 240.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.White
            ) {
                // Shares commentState and showVoiceInputState with the voice sheet below, so both
                // parts see the same text and visibility.
                PublishCommentInputCard(
                    commentTextStyle,
                    orangeColor,
                    commentState,
                    isCommentFocusedState,
                    contentType,
                    showVoiceInputState,
                    images,
                    imagePickerLauncher,
                    imagePreviewState,
                    uploadingImagesState
                )
            }
        }

        // The sheet exists in composition only while this flag is true, so setting the flag to
        // false removes it on the next recomposition.
        if (showVoiceInputState.value) {
            // Closing the sheet resets the voice flags and discards any pending recording
            val onDismiss: () -> Unit = remember(voiceRecorder) {
                {
                    // Clearing the visibility flag first takes the sheet out of composition; the
                    // recording and recognizing flags are reset as well.
                    showVoiceInputState.value = false
                    isRecordingVoiceState.value = false
                    isRecognizingVoiceState.value = false
                    // stopRecording returns a nullable File. When it returns null, the safe call
                    // skips the delete, and the Boolean that delete returns is ignored.
                    voiceRecorder.stopRecording()?.delete()
                }
            }
            ModalBottomSheet(
                onDismissRequest = onDismiss,
                containerColor = Color.White
            ) {
                // Gets the recorder, permission requester, context and coroutine scope needed to
                // record, along with the same state holders the dismiss lambda resets.
                PublishCommentVoiceSheet(
                    navBarBottomInset,
                    darkText,
                    context,
                    permissionRequester,
                    voiceRecorder,
                    coroutineScope,
                    isRecognizingVoiceState,
                    isRecordingVoiceState,
                    commentState,
                    showVoiceInputState,
                    orangeColor
                )
            }
        }
    }
}
