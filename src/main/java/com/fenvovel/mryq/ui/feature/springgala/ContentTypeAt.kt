/*
 * Maps a list position to its item's content type by applying the per-item function to the item at
 * that index.
 */
package com.fenvovel.mryq.ui.feature.springgala

internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        return contentType(items[index])
    }
}
