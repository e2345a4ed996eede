/*
 * Turns an item-based content-type lambda into an index-based one over items.
 */
package com.fenvovel.mryq.ui.feature.interest

internal fun LazyCourseContentTypeWrapper(
    contentType: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
