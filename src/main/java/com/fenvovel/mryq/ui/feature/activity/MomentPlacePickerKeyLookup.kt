/*
 * Adapts a per-item key function to an index-based lookup; the index must be within `items`.
 */
package com.fenvovel.mryq.ui.feature.activity

internal class MomentPlacePickerKeyLookup(
    private val key: (SearchTipItem) -> Any,
    private val items: List<SearchTipItem>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])

}
