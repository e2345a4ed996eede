/*
 * Adapts a per-item content-type function into a per-index lookup over items.
 */
package com.fenvovel.mryq.ui.feature.profile

internal class FavoriteItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
