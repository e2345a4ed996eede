/*
 * Renders the group chat body for a given outer padding: an optional join-success banner above a
 * LazyColumn of chat messages. Each run of the list content reads state.value.messages and maps
 * each ChatItem subtype to its own bubble composable. bottomPanel is shared mutable state. The
 * list reads it to decide whether to attach a drag listener, and writes BottomPanel.None to close
 * the panel. Text bubbles report images through a callback that clips them with clipImage and
 * shows them in imagePreviewState. playingVideo supplies the id handed to the video bubbles.
 */
package com.fenvovel.mryq.ui.feature.message

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.ui.components.FeedImagePreviewState

/**
 * The two MutableState fields come from the caller, so writes here are visible to every other
 * reader of the same state objects. Reading them, or state, during composition makes this content
 * recompose when they change.
 */
private class GroupChatPaddingContent(
    private val bg: Color,
    private val showJoinSuccessBanner: Boolean,
    private val messageListState: LazyListState,
    private val state: State<GroupChatUiState>,
    private val viewModel: GroupChatViewModel,
    private val imagePreviewState: FeedImagePreviewState,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val bottomPanel: MutableState<BottomPanel>,
    private val playingVideo: MutableState<ChatPlayingVideo?>
) {

    /**
     * Padding is applied before background, so the bg color fills only the area inside the given
     * padding.
     */
    @Composable
    private operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(bg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The banner is drawn above the list only while the flag is true.
            if (showJoinSuccessBanner) {
                JoinSuccessBanner()
            }

            // While a bottom panel is open, touching the message list closes it.
            val panel = bottomPanel.value
            // pointerInput is keyed on the panel value, so the detector restarts whenever a
            // different panel opens. Only onDragStart does anything, and drag amounts are ignored.
            // The first drag sets BottomPanel.None, which recomposes with a plain Modifier and
            // drops the listener.
            val dismissOnScroll = if (panel != BottomPanel.None) {
                Modifier.pointerInput(panel) { detectDragGestures(onDragStart = { bottomPanel.value = BottomPanel.None }) { _, _ -> } }
            } else Modifier

            // Each key starts with a per-type prefix, so a text item and an image item with the
            // same messageId still get different keys. Time entries have no id, so their key also
            // takes the list index, because LazyColumn needs every key to be unique.
            val listContent: LazyListScope.() -> Unit = {
                val messages = state.value.messages
                items(
                    count = messages.size,
                    key = { idx ->
                        val item = messages[idx]
                        when (item) {
                            is ChatItem.Time -> "t:" + idx + ":" + item.kind + ":" + item.text + ":" + item.highlightName
                            is ChatItem.LeftText -> "l:" + item.messageId
                            is ChatItem.RightText -> "r:" + item.messageId
                            is ChatItem.LeftVoice -> "v:" + item.messageId
                            is ChatItem.RightVoice -> "rv:" + item.messageId
                            is ChatItem.LeftImage -> "i:" + item.messageId
                            is ChatItem.RightImage -> "ri:" + item.messageId
                            is ChatItem.LeftVideo -> "vd:" + item.messageId
                            is ChatItem.RightVideo -> "rvd:" + item.messageId
                            is ChatItem.LeftActivityCard -> "ac:" + item.messageId
                        }
                    }
                ) { idx ->
                    val item = messages[idx]
                    // count, key and this body all index the same messages list captured in this
                    // run, so idx stays in range. The key lambda's when is an expression with no
                    // else branch, so it covers every ChatItem subtype. A new subtype needs a
                    // branch here and one there, with an unused key prefix. For example, messageId
                    // 42 gives "l:42" for LeftText and "r:42" for RightText. Both image sides
                    // share ChatImageBubble and pass only imageUrl. Reading playingVideo here
                    // recomposes the video items when it changes.
                    when (item) {
                        is ChatItem.Time -> ChatTimeDivider(item)

                        is ChatItem.LeftText -> {
                            // clipImage receives the callback's second and third values as
                            // roundedRadius and cornerRadius. A preview is shown only when it
                            // returns a bitmap; on null nothing happens.
                            ChatLeftTextBubble(
                                item = item,
                                bgColor = Color.White,
                                clipIosLikeImage = { uri, px, py ->
                                    val img = clipImage(uri, roundedRadius = px, cornerRadius = py)
                                    img?.let { bmp ->
                                        imagePreviewState.show(
                                            FeedPreviewImage(
                                                bitmap = bmp,
                                                sourceUri = uri
                                            )
                                        )
                                    }
                                })
                        }

                        is ChatItem.RightText -> {
                            // Same preview path as the left bubble. Only the bubble composable and
                            // its background color differ.
                            ChatRightTextBubble(
                                item = item,
                                bgColor = Color(0xFFE4FB78),
                                clipIosLikeImage = { uri, px, py ->
                                    val img = clipImage(uri, roundedRadius = px, cornerRadius = py)
                                    img?.let { bmp ->
                                        imagePreviewState.show(
                                            FeedPreviewImage(
                                                bitmap = bmp,
                                                sourceUri = uri
                                            )
                                        )
                                    }
                                })
                        }

                        is ChatItem.LeftVoice -> LeftVoiceBubble(item = item)
                        is ChatItem.RightVoice -> RightVoiceBubble(item = item)
                        is ChatItem.LeftImage -> ChatImageBubble(imagePath = item.imageUrl)
                        is ChatItem.RightImage -> ChatImageBubble(imagePath = item.imageUrl)
                        is ChatItem.LeftVideo -> ChatVideoBubble(
                            item = item,
                            isLeft = true,
                            playingId = playingVideo.value?.messageId,
                            onTogglePlay = { })

                        is ChatItem.RightVideo -> ChatVideoBubble(
                            item = item,
                            isLeft = false,
                            playingId = playingVideo.value?.messageId,
                            onTogglePlay = { })

                        is ChatItem.LeftActivityCard -> LeftActivityCardBubble(
                            item = item,
                            onJoin = {},
                            onMore = {})
                    }
                }
            }

            // The caller's messageListState lets it scroll the list or read its position.
            // dismissOnScroll is appended after fillMaxSize, so it is a no-op Modifier when no
            // panel is open. With reverseLayout false, index 0 is at the top and the last message
            // sits at the bottom. Items get 12dp padding around the content and 16dp between them.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .then(dismissOnScroll),
                state = messageListState,
                contentPadding = PaddingValues(12.dp),
                reverseLayout = false,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = listContent
            )
        }
    }
}
