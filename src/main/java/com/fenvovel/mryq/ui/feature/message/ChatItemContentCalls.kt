/*
 * Lets callers that hold an explicit Composer and a changed bit mask draw the chat bubbles. Each
 * same-named function here takes the bubble's normal arguments plus composer and changed. It wraps
 * a call to the matching @Composable in GroupChatScreen.kt in a lambda and passes that lambda to
 * Composer.draw. The inner call resolves to the composable version because its parameter list has
 * no Composer. changed is passed through unchanged, so the caller's change flags reach the lambda.
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/*
 * [ChatItemContent] 以编译后的形式调用各气泡：显式传入 composer 与 changed（TimeDivider 另有 default）。
 * 这里的同名函数把这种调用交给 GroupChatScreen.kt 里对应的 @Composable；
 * 运行时 @Composable () -> Unit 即 (Composer, Int) -> Unit。
 */
@Suppress("UNCHECKED_CAST")
private fun Composer.draw(changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(this, changed)
}

/** 文本消息重发：交给 [GroupChatViewModel.retrySendText]。 */
internal class RetrySendText(private val viewModel: GroupChatViewModel) : (String) -> Unit {
    /**
     * A function object rather than a lambda, so the ViewModel it targets is held as a field. Each
     * call forwards the message id to retrySendText.
     */
    override fun invoke(messageId: String) = viewModel.retrySendText(messageId)
}

/**
 * Apart from the extra default argument, TimeDivider follows the same pattern as the bubbles
 * below.
 */
internal fun TimeDivider(text: String, kind: ChatTimeKind, highlightName: String?, composer: Composer, changed: Int, default: Int) =
    composer.draw(changed) { TimeDivider(text, kind, highlightName) }

internal fun LeftTextBubble(item: ChatItem.LeftText, composer: Composer, changed: Int) =
    composer.draw(changed) { LeftTextBubble(item) }

internal fun RightTextBubble(item: ChatItem.RightText, onRetry: (String) -> Unit, composer: Composer, changed: Int) =
    composer.draw(changed) { RightTextBubble(item, onRetry) }

internal fun LeftVoiceBubble(item: ChatItem.LeftVoice, composer: Composer, changed: Int) =
    composer.draw(changed) { LeftVoiceBubble(item) }

internal fun RightVoiceBubble(item: ChatItem.RightVoice, onRetry: (String) -> Unit, composer: Composer, changed: Int) =
    composer.draw(changed) { RightVoiceBubble(item, onRetry) }

internal fun LeftImageBubble(item: ChatItem.LeftImage, onPreview: (String) -> Unit, composer: Composer, changed: Int) =
    composer.draw(changed) { LeftImageBubble(item, onPreview) }

internal fun RightImageBubble(item: ChatItem.RightImage, onPreview: (String) -> Unit, onRetry: (String) -> Unit, composer: Composer, changed: Int) =
    composer.draw(changed) { RightImageBubble(item, onPreview, onRetry) }

internal fun LeftVideoBubble(item: ChatItem.LeftVideo, onPlay: (String, String) -> Unit, composer: Composer, changed: Int) =
    composer.draw(changed) { LeftVideoBubble(item, onPlay) }

internal fun RightVideoBubble(item: ChatItem.RightVideo, onPlay: (String, String) -> Unit, onRetry: (String) -> Unit, composer: Composer, changed: Int) =
    composer.draw(changed) { RightVideoBubble(item, onPlay, onRetry) }

internal fun LeftActivityCardBubble(item: ChatItem.LeftActivityCard, onNavigate: (String) -> Unit, composer: Composer, changed: Int) =
    composer.draw(changed) { LeftActivityCardBubble(item, onNavigate) }
