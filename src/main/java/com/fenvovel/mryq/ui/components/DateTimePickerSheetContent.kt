/*
 * Draws a bottom-anchored date/time picker over a dimmed full-screen backdrop, with cancel and
 * confirm actions and a row of scroll wheels. The caller owns all five MutableIntState values and
 * the year, month and day lists; each wheel writes its pick straight back into its state, so the
 * caller sees every change as it happens. Confirm reads the five states, builds a calendar from
 * them with buildCalendar, formats it with formatDateTimeValue and passes that string to
 * onConfirm. Tapping the backdrop or cancel only calls onDismiss; no state is reset here.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun DateTimePickerSheetContent(
    title: String,
    includeTime: Boolean,
    selectedYear: MutableIntState,
    selectedMonth: MutableIntState,
    selectedDay: MutableIntState,
    selectedHour: MutableIntState,
    selectedMinute: MutableIntState,
    years: List<Int>,
    months: List<Int>,
    days: List<Int>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // The backdrop comes first and the sheet second, so the sheet sits on top of the backdrop and
    // receives taps within its bounds first.
    Box(modifier = Modifier.fillMaxSize()) {
        // dim overlay：只遮挡屏幕，点击关闭
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF000000).copy(alpha = 0.25f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                )
        )

        // 正常从底部弹出的内容
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(Color(0xFFFFFFFF))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                )
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "取消",
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    modifier = Modifier.clickable(onClick = onDismiss)
                )
                // Weight 1f lets the title take all space left between the two actions, so it
                // stays centred whatever their widths.
                Text(
                    text = title,
                    color = Color(0xFF999999),
                    fontSize = 16.sp,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "确定",
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        // Hour and minute are always read and passed on, even when includeTime is
                        // false. In that case they keep whatever values the caller's states
                        // already hold.
                        onConfirm(
                            formatDateTimeValue(
                                buildCalendar(
                                    year = selectedYear.intValue,
                                    month = selectedMonth.intValue,
                                    day = selectedDay.intValue,
                                    hour = selectedHour.intValue,
                                    minute = selectedMinute.intValue
                                )
                            )
                        )
                    }
                )
            }

            HorizontalDivider(color = Color(0xFFEEEEEE), thickness = 1.dp)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The year column gets weight 1.15 against 1 for the others. With three columns
                // that gives the year about 36% of the row instead of a third; with five it gets
                // about 22%.
                WheelIntColumn(
                    values = years,
                    selected = selectedYear.intValue,
                    onSelected = { selectedYear.intValue = it },
                    format = { "${it}年" },
                    modifier = Modifier.weight(1.15f)
                )
                WheelIntColumn(
                    values = months,
                    selected = selectedMonth.intValue,
                    onSelected = { selectedMonth.intValue = it },
                    format = { "${it}月" },
                    modifier = Modifier.weight(1f)
                )
                // The day wheel shows the days list exactly as the caller passes it. Nothing here
                // trims it when the year or month changes.
                WheelIntColumn(
                    values = days,
                    selected = selectedDay.intValue,
                    onSelected = { selectedDay.intValue = it },
                    format = { "${it}日" },
                    modifier = Modifier.weight(1f)
                )
                // Without time, only the three date columns share the row width.
                if (includeTime) {
                    WheelIntColumn(
                        values = (0..23).toList(),
                        selected = selectedHour.intValue,
                        onSelected = { selectedHour.intValue = it },
                        format = { "${it}时" },
                        modifier = Modifier.weight(1f)
                    )
                    WheelIntColumn(
                        values = (0..59).toList(),
                        selected = selectedMinute.intValue,
                        onSelected = { selectedMinute.intValue = it },
                        format = { "${it}分" },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            // Adds a fixed 8 dp gap below the wheels, inside the white sheet.
            Box(Modifier.height(8.dp))
        }
    }
}
