/*
 * Adapts a per-item content-type function to the index-based form a lazy list expects, looking up
 * items in the captured list.
 */
package com.fenvovel.mryq.ui.feature.activity

internal class MomentPlacePickerContentTypeLookup(
    private val contentType: (SearchTipItem) -> Any?,
    private val items: List<SearchTipItem>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
