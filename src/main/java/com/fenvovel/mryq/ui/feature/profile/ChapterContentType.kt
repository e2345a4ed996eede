/*
 * Content-type lookup for chapter rows that returns null for every valid index.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.model.CourseChapterItem

internal fun ChapterContentType(items: List<CourseChapterItem>): (Int) -> Any? =
    { index -> items[index]; null }
