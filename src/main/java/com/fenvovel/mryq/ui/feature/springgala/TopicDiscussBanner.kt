/*
 * Draws the header row of a lazy staggered grid section: a bold title with one segment in an
 * accent color, and, when showBack is false, a gradient pill that sends the topic discussion route
 * through onNavigate. The route string comes from Routes.topicDiscussRoute(), so the caller
 * decides how to navigate.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.ui.navigation.Routes

@Composable
internal fun LazyStaggeredGridItemScope.TopicDiscussBanner(
    showBack: Boolean,
    onNavigate: (String) -> Unit
) {
    // The row fills the full width so that the weighted Spacer below can push the pill to the
    // trailing edge.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            buildAnnotatedString {
                append("大家都在")
                // Only the text appended inside withStyle takes this color; the rest of the title
                // uses the Text color argument.
                withStyle(SpanStyle(color = Color(0xFFFD6D03))) {
                    append("讨论")
                }
            },
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333)
        )
        // A weight of 1f takes all leftover width in the Row, so the pill sits at the right end
        // and the title stays at the start.
        Spacer(Modifier.weight(1f))
        // When showBack is true the pill is not composed at all, so the title is the only visible
        // element.
        if (!showBack) {
            // The modifier order matters here: background, then clickable, then padding. The
            // gradient and the touch area therefore cover the padded region, so the whole pill is
            // painted and tappable, not just the text.
            Box(
                modifier = Modifier
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(
                                Color(0xFFFFB800),
                                Color(0xFFFD6D03)
                            )
                        ),
                        shape = RoundedCornerShape(16.dp)
                    )
                    .clickable(
                        onClick = {
                            onNavigate(Routes.topicDiscussRoute())
                        })
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    "更多讨论话题",
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
        }
    }
}
