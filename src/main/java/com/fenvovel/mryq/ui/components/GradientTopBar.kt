/*
 * Draws a full-width bar with an orange diagonal gradient that also fills the status-bar area. One
 * row holds a white back icon that calls onBack, a bold main title and a tilted subtitle. The
 * caller supplies the two strings, the back handler and an optional outer modifier.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.R

@Composable
fun GradientTopBar(
    titleMain: String = "",
    titleSub: String = "",
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    // Other callers' names for titleMain and titleSub.
    title: String = titleMain,
    subtitle: String = titleSub,
) {
    val titleMain = title
    val titleSub = subtitle
    // The background is drawn before statusBarsPadding, so the gradient also covers the status bar
    // while the row starts below it. The gradient end is given in pixels, so its angle stays
    // fixed; on a bar wider than 1200 px the end colour continues past that point.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFFFB34D),
                        Color(0xFFFF7A36)
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(1200f, 600f)
                )
            )
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Padding comes before size and clickable, so only the 24 dp glyph responds to taps,
            // not the 10 dp gap to its left.
            Icon(
                painter = painterResource(R.drawable.back_left),
                contentDescription = "Back",
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(24.dp)
                    .clickable { onBack() },
                tint = Color.White
            )
            Text(
                text = titleMain,
                modifier = Modifier.padding(start = 8.dp),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // The rotation happens in the graphics layer, so the text tilts 8 degrees about its
            // centre while the row keeps its unrotated space; the corners may draw slightly
            // outside that space.
            Text(
                text = titleSub,
                modifier = Modifier.graphicsLayer {
                    rotationZ = 8f
                    transformOrigin = TransformOrigin.Center
                },
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold

            )
        }
    }
}
