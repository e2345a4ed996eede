/*
 * Turns a per-item content-type function into a per-index one by reading items[index] first.
 */
package com.fenvovel.mryq.ui.feature.video

internal class CommentItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
