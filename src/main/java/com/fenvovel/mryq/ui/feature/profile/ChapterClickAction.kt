/*
 * Builds the click handler for one chapter row. A locked chapter shows a warning toast, and a
 * playable one records the tap in the two shared states that the chapter list reads.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenvovel.mryq.utils.CustomToast

@Composable
internal fun ChapterClickAction(
    playable: Boolean,
    context: Context,
    index: Int,
    hasUserSelectedChapter: MutableState<Boolean>,
    selectedChapterIndex: MutableState<Int>,
): () -> Unit = remember(playable, context, hasUserSelectedChapter, selectedChapterIndex, index) {
    // remember 防重组时 onClick 引用变化
    {
        if (!playable) {
            CustomToast.warning(context, "未解锁")
        } else {
            // Only this branch writes the shared states, so a tap on a locked chapter leaves the
            // current selection as it was.
            hasUserSelectedChapter.value = true
            selectedChapterIndex.value = index
        }
    }
}
