/*
 * Wraps a key function so that lazy lists can call it by index alone.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.model.CourseChapterItem

internal fun ChapterItemKey(key: (Int, CourseChapterItem) -> Any, items: List<CourseChapterItem>): (Int) -> Any =
    { index -> key(index, items[index]) }
