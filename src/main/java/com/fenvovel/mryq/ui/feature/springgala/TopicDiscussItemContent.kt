/*
 * Renders one cell of a lazy staggered grid from a topic list by index: a white column with a
 * padded topic card between fixed gaps, then a 1dp divider. Tapping the card and tapping its tag
 * send the same item to two separate callbacks.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.api.content.TopicItem

class TopicDiscussItemContent(
    private val items: List<TopicItem>,
    private val onTopicClick: (TopicItem) -> Unit,
    private val onNavigate: (TopicItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // The grid supplies the index, so items must be the same list the grid was sized from; an
        // out-of-range index throws.
        val item = items[index]
        Column(
            modifier = Modifier.background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(12.dp))
            TopicItemCard(
                item = item,
                onClick = { onTopicClick(item) },
                onTagClick = { onNavigate(item) },
                modifier = Modifier.padding(horizontal = 16.dp) // 增加左右内边距
            )
            // The 12dp top gap plus this 16dp gap space consecutive cards, and the divider comes
            // last so it sits against the next cell.
            Spacer(modifier = Modifier.height(16.dp))
            Divider(color = Color(0xFFF5F5F5), height = 1.dp)
        }
    }
}
