package com.fenvovel.mryq.ui.feature.interest

/**
 * Maps an item index to the key of the item at that position.
 */
internal fun MyCourseKeyWrapper(
    key: (Any?) -> Any,
    items: List<Any?>
): (Int) -> Any {
    // An index outside items throws IndexOutOfBoundsException instead of returning a key.
    return { index -> key(items[index]) }
}
