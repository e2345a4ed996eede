/*
 * Renders one row of the group chat message list: on each call it takes the ChatItem at the given
 * index from items and draws the bubble for that item's subtype. Retry, image-preview and
 * video-play callbacks are kept per row in the Composer's slot table and rebuilt only when the
 * view model, preview state or context they capture changes. A video tap writes to the shared
 * playingVideo state, and activity cards get onNavigate unchanged. Every startReplaceGroup must be
 * matched by an endReplaceGroup on every path, or the Composer's group structure breaks.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package com.fenvovel.mryq.ui.feature.message

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.utils.CustomToast

/**
 * 群聊消息列表的单项内容：按 [ChatItem] 的类型选择对应的气泡。
 */
class ChatItemContent(
    private val items: List<ChatItem>,
    private val viewModel: GroupChatViewModel,
    private val imagePreviewState: FeedImagePreviewState,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val playingVideo: MutableState<ChatPlayingVideo?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Called with the item scope, the row index, the Composer and caller-supplied change bits; the
     * method adds its own comparisons to those bits before it decides whether to rerun the body or
     * skip it.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Attaches a source-location string to the current group for tooling; removing it does not
        // change what is drawn.
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The scope is compared here only when the caller left bits 0x6 at zero: a changed scope
        // adds 0x4 and an unchanged one adds 0x2, so changed = 0 with an unchanged scope gives
        // dirty = 0x2.
        if ((changed and 0x6) == 0) dirty = dirty or
            (if (composer.changed(scope)) 0x4 else 0x2)
        // The index is handled the same way in bits 0x30: an unchanged index adds 0x10, so changed
        // = 0 with nothing changed gives dirty = 0x12.
        if ((changed and 0x30) == 0) dirty = dirty or
            (if (composer.changed(index)) 0x20 else 0x10)
        // The first argument is false only when dirty masked with 0x93 equals 0x92, and bit 0x80
        // can come only from changed; with dirty = 0x12 the masked value is 0x12, so the row is
        // drawn again.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
            // traceEventStart and the traceEventEnd call below must run as a pair, and both are
            // guarded by the same tracing check.
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The index must lie inside items, so the lazy list has to be built from this same
            // list; otherwise this throws IndexOutOfBoundsException.
            val item = items[index]
            // The outer group wraps the whole when, so each branch's groups nest under one parent;
            // it is closed after the when.
            composer.startReplaceGroup(-2133509599)
            sourceInformation(composer, "C:GroupChatScreen.kt#inqade")
            when (item) {
                is ChatItem.Time -> {
                    // Each branch opens a group with its own key. When the item at an index
                    // changes subtype, the old branch's remembered callbacks are dropped rather
                    // than read back as the new branch's.
                    composer.startReplaceGroup(346818370)
                    sourceInformation(composer, "644@28984L209")
                    TimeDivider(item.text, item.kind, item.highlightName, composer, 0x0, 0x0)
                    composer.endReplaceGroup()
                }

                is ChatItem.LeftText -> {
                    composer.startReplaceGroup(346826565)
                    sourceInformation(composer, "649@29246L20")
                    LeftTextBubble(item, composer, 0x0)
                    composer.endReplaceGroup()
                }

                is ChatItem.RightText -> {
                    composer.startReplaceGroup(346829078)
                    sourceInformation(composer, "652@29424L31,650@29320L165")
                    composer.startReplaceGroup(346832272)
                    sourceInformation(composer, "CC(remember):GroupChatScreen.kt#9igjgp")
                    // changedInstance compares by identity. On first composition rememberedValue
                    // returns Composer.Empty, so a RetrySendText over viewModel is created and
                    // stored; later passes reuse it until a different view model instance arrives.
                    val invalid = composer.changedInstance(viewModel)
                    val cached = composer.rememberedValue()
                    val remembered = if (invalid || cached == Composer.Empty) {
                        val created = RetrySendText(viewModel)
                        composer.updateRememberedValue(created)
                        created
                    } else cached
                    // The slot table stores values untyped, so the cached object is cast back to
                    // the String callback that RightTextBubble takes.
                    val onRetry = remembered as Function1<String, Unit>
                    composer.endReplaceGroup()
                    RightTextBubble(item, onRetry, composer, 0x0)
                    composer.endReplaceGroup()
                }

                is ChatItem.LeftVoice -> {
                    composer.startReplaceGroup(346835942)
                    sourceInformation(composer, "654@29539L21")
                    LeftVoiceBubble(item, composer, 0x0)
                    composer.endReplaceGroup()
                }

                is ChatItem.RightVoice -> {
                    composer.startReplaceGroup(346838520)
                    sourceInformation(composer, "657@29720L32,655@29615L167")
                    composer.startReplaceGroup(346841745)
                    sourceInformation(composer, "CC(remember):GroupChatScreen.kt#9igjgp")
                    val invalid = composer.changedInstance(viewModel)
                    val cached = composer.rememberedValue()
                    val remembered = if (invalid || cached == Composer.Empty) {
                        // Forwards the message id to retrySendVoice and returns Unit to fit the
                        // callback type.
                        val created = {
                            messageId: String ->
                            viewModel.retrySendVoice(messageId)
                            Unit
                        }
                        composer.updateRememberedValue(created)
                        created
                    } else cached
                    val onRetry = remembered as Function1<String, Unit>
                    composer.endReplaceGroup()
                    RightVoiceBubble(item, onRetry, composer, 0x0)
                    composer.endReplaceGroup()
                }

                is ChatItem.LeftImage -> {
                    composer.startReplaceGroup(346845599)
                    sourceInformation(composer, "661@29942L38,659@29836L174")
                    composer.startReplaceGroup(346848855)
                    sourceInformation(composer, "CC(remember):GroupChatScreen.kt#9igjgp")
                    // changed compares with equals rather than identity, so an equal preview state
                    // keeps the cached callback.
                    val invalid = composer.changed(imagePreviewState)
                    val cached = composer.rememberedValue()
                    val remembered = if (invalid || cached == Composer.Empty) {
                        // Wraps the single tapped URL in a one-element list, because show takes a
                        // list of images.
                        val created = { url: String ->
                            imagePreviewState.show(listOf(url))
                        }
                        composer.updateRememberedValue(created)
                        created
                    } else cached
                    val onPreview = remembered as Function1<String, Unit>
                    composer.endReplaceGroup()
                    LeftImageBubble(item, onPreview, composer, 0x0)
                    composer.endReplaceGroup()
                }

                is ChatItem.RightImage -> {
                    composer.startReplaceGroup(346853004)
                    sourceInformation(composer, "665@30172L38,666@30254L32,663@30065L251")
                    composer.startReplaceGroup(346856215)
                    sourceInformation(composer, "CC(remember):GroupChatScreen.kt#9igjgp")
                    // The preview callback matches the one in LeftImage; a second remembered group
                    // for retry follows it, and both are read in this same order on every pass.
                    val previewInvalid = composer.changed(imagePreviewState)
                    val previewCached = composer.rememberedValue()
                    val previewRemembered = if (previewInvalid || previewCached == Composer.Empty) {
                        val created = { url: String ->
                            imagePreviewState.show(listOf(url))
                        }
                        composer.updateRememberedValue(created)
                        created
                    } else previewCached
                    val onPreview = previewRemembered as Function1<String, Unit>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(346858833)
                    sourceInformation(composer, "CC(remember):GroupChatScreen.kt#9igjgp")
                    val retryInvalid = composer.changedInstance(viewModel)
                    val retryCached = composer.rememberedValue()
                    val retryRemembered = if (retryInvalid || retryCached == Composer.Empty) {
                        // Retries the image message with the id that the bubble passes in.
                        val created = {
                            messageId: String ->
                            viewModel.retrySendImage(messageId)
                            Unit
                        }
                        composer.updateRememberedValue(created)
                        created
                    } else retryCached
                    val onRetry = retryRemembered as Function1<String, Unit>
                    composer.endReplaceGroup()
                    RightImageBubble(item, onPreview, onRetry, composer, 0x0)
                    composer.endReplaceGroup()
                }

                is ChatItem.LeftVideo -> {
                    composer.startReplaceGroup(346863067)
                    sourceInformation(composer, "670@30478L416,668@30370L554")
                    composer.startReplaceGroup(346866385)
                    sourceInformation(composer, "CC(remember):GroupChatScreen.kt#9igjgp")
                    // The cache key is only the context instance; a new context rebuilds the play
                    // callback.
                    val invalid = composer.changedInstance(context)
                    val cached = composer.rememberedValue()
                    val remembered = if (invalid || cached == Composer.Empty) {
                        // The second argument is ignored. The URL is trimmed first: "  " shows a
                        // warning toast, and " a.mp4 " sets playingVideo to
                        // ChatPlayingVideo("a.mp4").
                        val created = {
                            url: String, _: String ->
                            val key = url.trim()
                            if (key.isBlank()) {
                                CustomToast.warning(context, "视频地址为空")
                            } else {
                                // Writing a new value to the shared MutableState is how the chosen
                                // video leaves this row.
                                playingVideo.value = ChatPlayingVideo(key)
                            }
                            Unit
                        }
                        composer.updateRememberedValue(created)
                        created
                    } else cached
                    val onPlay = remembered as Function2<String, String, Unit>
                    composer.endReplaceGroup()
                    LeftVideoBubble(item, onPlay, composer, 0x0)
                    composer.endReplaceGroup()
                }

                is ChatItem.RightVideo -> {
                    composer.startReplaceGroup(346882632)
                    sourceInformation(composer, "681@31088L416,689@31548L32,679@30979L631")
                    composer.startReplaceGroup(346885905)
                    sourceInformation(composer, "CC(remember):GroupChatScreen.kt#9igjgp")
                    val playInvalid = composer.changedInstance(context)
                    val playCached = composer.rememberedValue()
                    val playRemembered = if (playInvalid || playCached == Composer.Empty) {
                        // Same play logic as LeftVideo: a blank trimmed URL shows a toast, and
                        // anything else becomes the playing video.
                        val created = {
                            url: String, _: String ->
                            val key = url.trim()
                            if (key.isBlank()) {
                                CustomToast.warning(context, "视频地址为空")
                            } else {
                                playingVideo.value = ChatPlayingVideo(key)
                            }
                            Unit
                        }
                        composer.updateRememberedValue(created)
                        created
                    } else playCached
                    val onPlay = playRemembered as Function2<String, String, Unit>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(346900241)
                    sourceInformation(composer, "CC(remember):GroupChatScreen.kt#9igjgp")
                    val retryInvalid = composer.changedInstance(viewModel)
                    val retryCached = composer.rememberedValue()
                    val retryRemembered = if (retryInvalid || retryCached == Composer.Empty) {
                        // Retries the video message with the id that the bubble passes in.
                        val created = {
                            messageId: String ->
                            viewModel.retrySendVideo(messageId)
                            Unit
                        }
                        composer.updateRememberedValue(created)
                        created
                    } else retryCached
                    val onRetry = retryRemembered as Function1<String, Unit>
                    composer.endReplaceGroup()
                    RightVideoBubble(item, onPlay, onRetry, composer, 0x0)
                    composer.endReplaceGroup()
                }

                is ChatItem.LeftActivityCard -> {
                    composer.startReplaceGroup(346904299)
                    sourceInformation(composer, "691@31671L154")
                    // onNavigate is passed straight through, so no remember group is needed for
                    // it.
                    LeftActivityCardBubble(item, onNavigate, composer, 0x0)
                    composer.endReplaceGroup()
                }

                else -> {
                    // An empty group is opened and closed before the throw. Any ChatItem subtype
                    // without a branch above makes this row throw NoWhenBranchMatchedException.
                    composer.startReplaceGroup(346819106)
                    composer.endReplaceGroup()
                    throw NoWhenBranchMatchedException()
                }
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps this row's previous output without running the body.
            composer.skipToGroupEnd()
        }
    }
}
