/*
 * Draws the visible body of a publish dialog: a cream rounded card holding a greeting and a row of
 * three equal pill buttons, with a same-coloured circle pinned under the card's bottom centre.
 * Each button calls onDismiss first and then its own navigation callback. The function holds no
 * state; the caller supplies the circle size and every callback.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * [AnimatedVisibility] 内可见内容
 */
@Composable
internal fun AnimatedVisibilityScope.SmartPublishDialogVisibleContent(
  connectorDiameter: Dp,
  onDismiss: () -> Unit,
  onNavigateToPublishDynamic: () -> Unit,
  onNavigateToActivity: () -> Unit,
  onNavigateToPublishTopic: () -> Unit,
) {
  // BottomCenter alignment gives the circle and the card a shared bottom edge before any offset,
  // and the card, placed second, draws over the circle.
  Box(
    modifier = Modifier.padding(horizontal = 16.dp),
    contentAlignment = Alignment.BottomCenter,
  ) {
    // Shifting the circle down by half its diameter hides its upper half behind the card and
    // leaves the lower half showing below it; a 24.dp diameter moves it 12.dp. The offset does not
    // change the Box's measured height.
    Surface(
      modifier =
        Modifier
          .size(connectorDiameter)
          .offset(y = connectorDiameter / 2),
      shape = CircleShape,
      color = Color(0xFFFFF9EE),
    ) {}
    // The card's height comes only from the Column inside it.
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(24.dp),
      color = Color(0xFFFFF9EE),
    ) {
      Column(
        modifier =
          Modifier
            .fillMaxWidth()
            .padding(
              horizontal = 20.dp,
              vertical = 20.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = "尊敬的趣友，您好，我是您的专属AI陪伴管家“小伴”\n有什么需要都可以对我说",
          color = Color(0xFF333333),
          fontSize = 14.sp,
          lineHeight = 20.sp,
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Each button takes weight 1f, so the row width minus two 12.dp gaps is split evenly; a
        // 300.dp row leaves 276.dp, or 92.dp per button.
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          Surface(
            modifier =
              Modifier
                .weight(1f)
                .height(40.dp)
                .clickable {
                  // Dismissing before navigating closes the dialog first; the same order is used
                  // by all three buttons.
                  onDismiss()
                  onNavigateToPublishDynamic()
                },
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
          ) {
            Box(contentAlignment = Alignment.Center) {
              Text(
                text = "发帖",
                color = Color(0xFFFF4F4F),
                fontSize = 14.sp,
              )
            }
          }
          Surface(
            modifier =
              Modifier
                .weight(1f)
                .height(40.dp)
                .clickable {
                  onDismiss()
                  onNavigateToActivity()
                },
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
          ) {
            Box(contentAlignment = Alignment.Center) {
              Text(
                text = "约直播",
                color = Color(0xFFFF4F4F),
                fontSize = 14.sp,
              )
            }
          }
          Surface(
            modifier =
              Modifier
                .weight(1f)
                .height(40.dp)
                .clickable {
                  onDismiss()
                  onNavigateToPublishTopic()
                },
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
          ) {
            Box(contentAlignment = Alignment.Center) {
              // Only this label is capped at one line with an ellipsis, so on a narrow button it
              // is truncated instead of wrapping inside the fixed 40.dp height.
              Text(
                text = "发起投票",
                color = Color(0xFFFF4F4F),
                fontSize = 14.sp,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
              )
            }
          }
        }
        // Together with the Column's 20.dp bottom padding, this leaves 40.dp of space below the
        // button row.
        Spacer(modifier = Modifier.height(20.dp))
      }
    }
  }
}
