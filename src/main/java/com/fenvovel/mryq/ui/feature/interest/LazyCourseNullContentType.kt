package com.fenvovel.mryq.ui.feature.interest

/**
 * Content type that is null for every item.
 */
internal fun LazyCourseNullContentType(): (Any) -> Nothing? {
    // A null type for every item puts all items into one shared content type.
    return { null }
}
