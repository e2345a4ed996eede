/*
 * Draws the group chat input area: a strip of previews for the selected images and video, the main
 * input bar, and an optional emoji or attachment panel under it. All state lives in MutableState
 * and SnapshotStateList objects passed in by the caller; the bar's callbacks write to them, and
 * Compose recomposes from them. Voice messages follow one path: onRequestStartRecording checks the
 * RECORD_AUDIO permission and starts the recorder, the bar reports progress through
 * onRecordingStateChange, and onVoiceRecordingFinished either discards the recording or passes the
 * file to uploadAndSendVoice. Media pickers are only launched here; their results go to the
 * caller's launchers.
 */
package com.fenvovel.mryq.ui.feature.message

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.fenvovel.mryq.ui.components.HomeStyleChatInputBar
import com.fenvovel.mryq.ui.components.RuntimePermissionRequester
import com.fenvovel.mryq.ui.feature.activity.ActivityVoiceRecorder
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Holds no state of its own. Every field is a reference owned by the caller, so the UI reflects
 * whatever the caller last wrote, and the handlers here change the caller's state directly.
 */
internal class GroupChatInputContent(
    private val selectedImageUris: SnapshotStateList<Uri>,
    private val voiceCancelThresholdPx: Float,
    private val context: Context,
    private val voiceRecorder: ActivityVoiceRecorder,
    private val coroutineScope: CoroutineScope,
    private val permissionRequester: RuntimePermissionRequester,
    private val uploadAndSendVoice: (File) -> Unit,
    private val brand: Color,
    private val sendCurrentMessage: () -> Unit,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    private val videoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val selectedVideoUri: MutableState<Uri?>,
    private val isUploadingImages: MutableState<Boolean>,
    private val isUploadingVideo: MutableState<Boolean>,
    private val inputText: MutableState<String>,
    private val bottomPanel: MutableState<BottomPanel>,
    private val isVoiceMode: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val voiceCancelPending: MutableState<Boolean>,
) {
    /**
     * Marked composable so an instance can be called like a function inside a composition; every
     * `.value` read below subscribes this UI to that state.
     */
    @Composable
    operator fun invoke() {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White),
                        verticalArrangement = Arrangement.Top
                    ) {
                        // 选图/视频列表
                        // 选中图片列表（多选）
                        if (selectedImageUris.isNotEmpty() || selectedVideoUri.value != null) {
                            // Shown only when there is at least one image or a video. Images come
                            // first, then a single video slot.
                            LazyRow(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Each thumbnail is keyed by its URI string, so removing one keeps
                                // the identity of the remaining items instead of shifting them by
                                // index.
                                items(
                                    count = selectedImageUris.size,
                                    key = { idx -> selectedImageUris[idx].toString() }
                                ) { idx ->
                                    val uri = selectedImageUris[idx]

                                    Box(
                                        modifier = Modifier
                                            .size(76.dp)
                                    ) {
                                        coil.compose.AsyncImage(
                                            model = uri,
                                            contentDescription = "selected image",
                                            modifier = Modifier
                                                .size(72.dp)
                                                .padding(top = 4.dp)
                                                .clip(RoundedCornerShape(12.dp))
                                                .background(Color(0xFFF3F4F6))
                                        )

                                        // One shared flag covers every image, so the "uploading"
                                        // overlay appears on all thumbnails together, not per
                                        // image.
                                        if (isUploadingImages.value) {
                                        Box(
                                            modifier = Modifier
                                                .size(72.dp)
                                                .clip(RoundedCornerShape(12.dp))
                                                .background(Color(0x66000000)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                            text = "图片上传中",
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            lineHeight = 14.sp
                                                )
                                            }
                                        }

                                        // Remove badge pinned to the top-right corner of the 76dp
                                        // box; the 72dp image sits 4dp lower, so the badge
                                        // overlaps its edge.
                                        Box(
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .size(22.dp)
                                                .clip(RoundedCornerShape(11.dp))
                                                .background(Color(0x66000000))
                                                .clickable {
                                                    // `idx` is the position captured when this item was
                                                    // composed. For the list [a, b, c], tapping b's
                                                    // badge builds [a, c], and the next two lines
                                                    // replace the list's contents with it.
                                                    val newList = selectedImageUris.toMutableList().apply { removeAt(idx) }
                                                    selectedImageUris.clear()
                                                    selectedImageUris.addAll(newList)
                                                },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(text = "×", color = Color.White, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }

                                // 视频缩略图
                                item(key = selectedVideoUri.value?.toString() ?: "video") {
                                    // The video item is emitted even when no video is selected,
                                    // using the fallback key "video". In that case (images only)
                                    // this null check makes it render nothing.
                                    val vUri = selectedVideoUri.value
                                    if (vUri != null) {
                                        Box(modifier = Modifier.size(76.dp)) {
                                            coil.compose.AsyncImage(
                                                model = vUri,
                                                contentDescription = "selected video thumbnail",
                                                modifier = Modifier
                                                    .size(72.dp)
                                                    .padding(top = 4.dp)
                                                    .clip(RoundedCornerShape(12.dp))
                                                    .background(Color(0xFFF3F4F6))
                                            )

                                            // Same overlay as for images, driven by the separate
                                            // video upload flag.
                                            if (isUploadingVideo.value) {
                                                Box(
                                                    modifier = Modifier
                                                        .size(72.dp)
                                                        .clip(RoundedCornerShape(12.dp))
                                                        .background(Color(0x66000000)),
                                                    contentAlignment = Alignment.Center
                                                ) {
                                                    Text(text = "视频上传中", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                                                }
                                            }
                                            // Clearing the video sets the URI to null; if no
                                            // images remain either, the whole preview row
                                            // disappears on the next recomposition.
                                            Box(
                                                modifier = Modifier
                                                    .align(Alignment.TopEnd)
                                                    .size(22.dp)
                                                    .clip(RoundedCornerShape(11.dp))
                                                    .background(Color(0x66000000))
                                                    .clickable { selectedVideoUri.value = null },
                                                contentAlignment = Alignment.Center
                                            ) { Text(text = "×", color = Color.White, fontWeight = FontWeight.Bold) }

                                            // Centred play glyph that marks this thumbnail as a
                                            // video rather than an image.
                                            Box(
                                                modifier = Modifier
                                                    .align(Alignment.Center)
                                                    .size(26.dp)
                                                    .clip(RoundedCornerShape(13.dp))
                                                    .background(Color(0x66000000)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text(text = "▶", color = Color.White, fontWeight = FontWeight.Bold)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // 主输入栏
                    val shouldShowSend =
                            (inputText.value.isNotBlank() || selectedImageUris.isNotEmpty() || selectedVideoUri.value != null) &&
                                    !isUploadingImages.value &&
                                    !isUploadingVideo.value
                    // shouldShowSend needs content and no upload in progress. For example, the
                    // text "hi" with no media gives true, while selected images with
                    // isUploadingImages set give false. isSendDisabled looks only at media, not
                    // text. Typing or switching voice mode closes any bottom panel. The menu and
                    // plus buttons leave voice mode and toggle between their panel and None, so
                    // isKeyboardOpen is true exactly when no panel is open.
                    HomeStyleChatInputBar(
                        text = inputText.value,
                        onTextChange = {
                            inputText.value = it
                            bottomPanel.value = BottomPanel.None
                        },
                        placeholder = "请输入",
                        isVoiceMode = isVoiceMode.value,
                        onVoiceModeToggle = {
                            isVoiceMode.value = it
                            bottomPanel.value = BottomPanel.None
                        },
                        isRecording = isRecording.value,
                        voiceCancelPending = voiceCancelPending.value,
                        voiceCancelThresholdPx = voiceCancelThresholdPx,
                        onRequestStartRecording = {
                            val permission = Manifest.permission.RECORD_AUDIO
                            val granted =
                                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                            if (granted) {
                                // Recording runs in the caller's coroutine scope. Returning true
                                // tells the bar that recording has started.
                                voiceRecorder.startRecording(coroutineScope)
                                true
                            } else {
                                // The permission request is asynchronous. Even when it is granted,
                                // recording does not start here; the user has to press again to go
                                // through the granted branch.
                                permissionRequester.request(permission) { ok ->
                                    if (!ok) {
                                        // Only a denial gives feedback; a grant has no visible
                                        // effect.
                                        CustomToast.failure(context, "需要录音权限才能发送语音")
                                    }
                                }
                                // Returning false tells the bar that no recording started on this
                                // press.
                                false
                            }
                        },
                        onFinishRecording = { isCancel -> onVoiceRecordingFinished(isCancel) },
                        onRecordingStateChange = { recording, pending ->
                            isRecording.value = recording
                            voiceCancelPending.value = pending
                        },
                        alwaysShowSendButton = shouldShowSend,
                        brandColor = brand,
                        onSendClick = { sendCurrentMessage() },
                        isSendDisabled = selectedImageUris.isEmpty() && selectedVideoUri.value == null,
                        isKeyboardOpen = bottomPanel.value == BottomPanel.None,
                        onMenuClick = {
                            isVoiceMode.value = false
                            bottomPanel.value =
                                if (bottomPanel.value == BottomPanel.Emoji) BottomPanel.None
                                else BottomPanel.Emoji
                        },
                        onPlusClick = {
                            isVoiceMode.value = false
                            bottomPanel.value =
                                if (bottomPanel.value == BottomPanel.Add) BottomPanel.None
                                else BottomPanel.Add
                        }
                    )

                    // The panel is composed only while a non-None panel is selected. Pressing plus
                    // while Emoji is open switches to Add, and pressing plus again closes it.
                    if (bottomPanel.value != BottomPanel.None) {
                        // Emoji are always appended to the end of the text, whatever the cursor
                        // position. The pickers are launched with MIME filters for images or
                        // videos.
                        BottomPanelView(
                            showPanel = bottomPanel.value,
                            onAddEmoji = { emoji ->
                                // 将 emoji 追加到当前输入末尾
                                val newText = inputText.value + emoji
                                inputText.value = newText
                            },
                            onPickImage = {
                                // 打开系统图片选择器
                                imagePickerLauncher.launch("image/*")
                            },
                            onPickVideo = {
                                // 打开系统视频选择器
                                videoPickerLauncher.launch("video/*")
                            }
                        )
                    }
                }
    }

    /**
     * Called by the bar both when the user releases normally and when the user cancels by dragging
     * past voiceCancelThresholdPx.
     */
    private fun onVoiceRecordingFinished(cancel: Boolean) {
        // Both flags are cleared before branching, so the bar leaves its recording state on every
        // path, including the early returns.
        isRecording.value = false
        voiceCancelPending.value = false
        if (cancel) {
            // A cancel discards the recording without stopping it into a file, so nothing is
            // uploaded.
            voiceRecorder.cancelRecording()
            CustomToast.info(context, "已取消发送")
            return
        }

        // stopRecording may return null; a null result or a file that does not exist on disk are
        // both reported to the user as a recording that was too short.
        val file = voiceRecorder.stopRecording()
        if (file == null || !file.exists()) {
            CustomToast.failure(context, "录音时间太短")
            return
        }

        // Only a real, existing file reaches the upload-and-send callback.
        uploadAndSendVoice(file)
    }
}
