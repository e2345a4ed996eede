/*
 * Turns an item-based key lambda into an index lookup; an out-of-range index throws.
 */
package com.fenvovel.mryq.ui.feature.interest

internal fun LazyCourseKeyWrapper(
    key: (Any?) -> Any,
    items: List<Any?>
): (Int) -> Any {
    return { index -> key(items[index]) }
}
