/*
 * Renders each chapter row by working out whether its chapter can play and is selected, then
 * passes these and a remembered click handler to TopChapterCard.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.model.CourseChapterItem

/**
 * A chapter is playable only with a purchase or with is_free exactly true, so an unpurchased
 * chapter whose is_free is null stays locked.
 */
internal fun chapterItemContent(
    items: List<CourseChapterItem>,
    isPurchased: Boolean,
    context: Context,
    hasUserSelectedChapter: MutableState<Boolean>,
    selectedChapterIndex: MutableState<Int>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val playable = isPurchased || item.is_free == true
    val selected = index == selectedChapterIndex.value
    val onClick = ChapterClickAction(playable, context, index, hasUserSelectedChapter, selectedChapterIndex)
    TopChapterCard(index, item, selected, playable, onClick)
}
