package com.fenvovel.mryq.ui.components

internal class WheelTextColumnItemContentType(
    private val items: List<String>
) : (Int) -> Any? {

    // The item is looked up but every item shares the null content type.
    override fun invoke(index: Int): Any? {
        // Kept for its bounds check: an invalid index still throws.
        items[index]
        return null
    }
}
