/*
 * Wraps the review score content in a full-width white surface so it can be placed as an item in a
 * lazy list.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ReviewScoreCard(
    reviewSummary: ReviewSummary,
    satisfactionText: String,
    orangeColor: androidx.compose.ui.graphics.Color,
    totalScoreText: String,
    moodScoreText: String,
    moodProgress: Float,
    funScoreText: String,
    funProgress: Float,
    valueScoreText: String,
    valueProgress: Float
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = androidx.compose.ui.graphics.Color.White
    ) {
        // All ten arguments pass through unchanged; the score texts and progress fractions come
        // from the caller, so this card does no formatting or scoring of its own.
        ReviewScoreContent(
            reviewSummary = reviewSummary,
            satisfactionText = satisfactionText,
            orangeColor = orangeColor,
            totalScoreText = totalScoreText,
            moodScoreText = moodScoreText,
            moodProgress = moodProgress,
            funScoreText = funScoreText,
            funProgress = funProgress,
            valueScoreText = valueScoreText,
            valueProgress = valueProgress
        )
    }
}
