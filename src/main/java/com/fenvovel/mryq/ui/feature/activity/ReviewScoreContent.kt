/*
 * Renders an activity's review summary. ReviewScoreContent pads a column and puts the score block
 * from ReviewScoreRows on top. 24dp below it, whatever ReviewTagsFlowContent emits is placed in a
 * wrapping FlowRow. The caller supplies every score, the satisfaction text and the three progress
 * values already formatted, so nothing here computes or rounds numbers. orangeColor is used only
 * for the large average score.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 评价汇总：平均分、满意度、三项分数条，下方为评价标签（全部 + 前八个标签）。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReviewScoreContent(
    reviewSummary: ReviewSummary,
    satisfactionText: String,
    orangeColor: Color,
    totalScoreText: String,
    moodScoreText: String,
    moodProgress: Float,
    funScoreText: String,
    funProgress: Float,
    valueScoreText: String,
    valueProgress: Float,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        // ReviewScoreRows has no layout container of its own, so its children stack vertically
        // only because they are emitted into this Column.
        ReviewScoreRows(totalScoreText, satisfactionText, moodScoreText, moodProgress, funScoreText, funProgress, valueScoreText, valueProgress, orangeColor)
        Spacer(modifier = Modifier.height(24.dp))
        // FlowRow wraps children onto a new line when the width runs out, with 12dp between items
        // in a row and 8dp between rows; it needs the ExperimentalLayoutApi opt-in above.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ReviewTagsFlowContent(reviewSummary)
        }
    }
}

/** 平均分 + 满意度 + 心情/趣味/性价比三行分数条。 */
@Composable
internal fun ReviewScoreRows(
    totalScoreText: String,
    satisfactionText: String,
    moodScoreText: String,
    moodProgress: Float,
    funScoreText: String,
    funProgress: Float,
    valueScoreText: String,
    valueProgress: Float,
    accentColor: Color,
) {
    Text(text = "平均评分", color = Color(0xFF4A4A4A), fontSize = 14.sp)
    Spacer(modifier = Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the average score takes the accent colour; the three score rows below receive no
        // colour parameter.
        Text(text = totalScoreText, color = accentColor, fontSize = 48.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = satisfactionText, color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(modifier = Modifier.height(20.dp))
    ScoreProgressRow("心情", moodScoreText, moodProgress)
    Spacer(modifier = Modifier.height(12.dp))
    ScoreProgressRow("趣味", funScoreText, funProgress)
    Spacer(modifier = Modifier.height(12.dp))
    ScoreProgressRow("性价比", valueScoreText, valueProgress)
}
