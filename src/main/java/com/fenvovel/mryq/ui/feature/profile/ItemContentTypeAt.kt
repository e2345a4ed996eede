/*
 * Adapts a per-item content-type function into a lookup by position in a fixed list.
 */
package com.fenvovel.mryq.ui.feature.profile

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
