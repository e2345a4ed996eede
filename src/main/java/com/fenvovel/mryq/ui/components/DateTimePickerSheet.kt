/*
 * Shows a full-screen dialog where the user picks a date, and optionally an hour and minute, on
 * scrolling wheels kept inside optional min and max dates, then returns the choice as text.
 * DateTimePickerSheet parses the incoming text into a Calendar and clamps it into the bounds. It
 * holds year, month, day, hour and minute as separate int states, and rebuilds the month and day
 * lists from the chosen year and month so the bounds apply at their edges. Each WheelIntColumn
 * turns ints into labels for WheelTextColumn, which follows the row nearest the viewport centre
 * while scrolling and reports it once scrolling stops. Confirm rebuilds a Calendar with
 * buildCalendar and formats it with the same formatter used for parsing.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fenvovel.mryq.ui.theme.BrandPrimary
import com.fenvovel.mryq.ui.theme.TextPrimary
import com.fenvovel.mryq.utils.DateUtils
import java.util.Calendar
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlin.math.abs

/**
 * One formatter instance serves both parseDateTimeValue and formatDateTimeValue, so text produced
 * on confirm uses the pattern the picker expects as input.
 */
private val outputFormat = DateUtils.chinaDateTimeFormat()

/**
 * Null, blank or unparseable text (the formatter returning null or throwing) all give null, which
 * the sheet treats as "start from now". A success returns a fresh DateUtils calendar set to the
 * parsed instant.
 */
fun parseDateTimeValue(timeStr: String?): Calendar? {
    val value = timeStr?.trim().orEmpty()
    if (value.isBlank()) return null
    return try {
        val date = outputFormat.parse(value) ?: return null
        DateUtils.chinaCalendar().apply { this.time = date }
    } catch (_: Exception) {
        null
    }
}

/**
 * Text produced here can be passed back as the sheet's value and parsed by parseDateTimeValue.
 */
fun formatDateTimeValue(calendar: Calendar): String {
    return outputFormat.format(calendar.time)
}

/**
 * Month is 1-based here and converted to Calendar's 0-based field. The day is set to 1 before
 * asking for the maximum, so today's day of month cannot push the calendar into the next month;
 * for example (2024, 2) gives 29 and (2023, 2) gives 28.
 */
private fun daysInMonth(year: Int, month: Int): Int {
    val cal = DateUtils.chinaCalendar()
    cal.set(year, month - 1, 1)
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
}

/**
 * When hidden, it returns before remembering anything, so every selection is dropped on close and
 * rebuilt from value on reopen. The visible, initialValue and minCalendar parameters default to
 * show, value and minDate, so either name may be passed.
 */
@Composable
fun DateTimePickerSheet(
    show: Boolean = false,
    title: String,
    value: String? = null,
    includeTime: Boolean = true,
    minDate: Calendar? = null,
    maxDate: Calendar? = null,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    // Other callers' names for show, value and minDate.
    visible: Boolean = show,
    initialValue: String? = value,
    minCalendar: Calendar? = minDate,
) {
    // The resolved aliases shadow the original parameters, so all code below reads a single
    // source.
    val show = visible
    val value = initialValue
    val minDate = minCalendar
    if (!show) return

    // Taken once per appearance; it is the default value and the basis for the default year range.
    val now = remember { DateUtils.chinaCalendar() }
    // The bounds are cloned so the caller's calendars are not mutated, then widened to
    // 00:00:00.000 and 23:59:59.999, so both bound dates are selectable whatever time they
    // carried.
    val min = remember(minDate) {
        (minDate?.clone() as? Calendar)?.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
    val max = remember(maxDate) {
        (maxDate?.clone() as? Calendar)?.apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }
    }
    // The start value is clamped into the bounds. With no value, now at 2024-05-10 14:30 and
    // minDate 2024-06-01, the start becomes 2024-06-01 00:00, because the clone of min carries the
    // zeroed time.
    val initial = remember(value, minDate, maxDate) {
        var cal = parseDateTimeValue(value) ?: now.clone() as Calendar
        min?.let { if (cal.before(it)) cal = it.clone() as Calendar }
        max?.let { if (cal.after(it)) cal = it.clone() as Calendar }
        cal
    }

    // Without bounds, the years run from the current year to five years ahead. A value dated 2020
    // with no minDate, when the year is 2024, offers 2024..2029, and the year effect below moves
    // the selection to 2024.
    val minYear = min?.get(Calendar.YEAR) ?: now.get(Calendar.YEAR)
    val maxYear = max?.get(Calendar.YEAR) ?: (now.get(Calendar.YEAR) + 5)

    // 生成所有可用年份列表
    val allYears = remember(minYear, maxYear) {
        (minYear..maxYear).toList()
    }

    // Keying on these inputs throws away all wheel state when any of them changes, so a new value
    // or bound re-seeds every selection from initial.
    key(value, title, includeTime, minDate, maxDate) {
        var selectedYear by remember { mutableIntStateOf(initial.get(Calendar.YEAR)) }
        var selectedMonth by remember { mutableIntStateOf(initial.get(Calendar.MONTH) + 1) }
        var selectedDay by remember { mutableIntStateOf(initial.get(Calendar.DAY_OF_MONTH)) }
        var selectedHour by remember { mutableIntStateOf(initial.get(Calendar.HOUR_OF_DAY)) }
        var selectedMinute by remember { mutableIntStateOf(initial.get(Calendar.MINUTE)) }

        // Months are narrowed only in a boundary year; with min 2024-03-15, choosing 2024 gives
        // 3..12 and choosing 2025 gives 1..12.
        val monthRange = remember(selectedYear, min, max) {
            val monthStart = if (min != null && selectedYear == min.get(Calendar.YEAR)) min.get(Calendar.MONTH) + 1 else 1
            val monthEnd = if (max != null && selectedYear == max.get(Calendar.YEAR)) max.get(Calendar.MONTH) + 1 else 12
            monthStart..monthEnd
        }
        val months = remember(monthRange) { monthRange.toList() }

        // Recomputed on year or month changes so February and leap years get the right length.
        val maxDay = remember(selectedYear, selectedMonth) { daysInMonth(selectedYear, selectedMonth) }

        // Days are narrowed only in the boundary month, and the end is also capped at the month's
        // length. With min 2024-03-15 and max 2024-03-20, March 2024 offers 15..20.
        val dayRange = remember(selectedYear, selectedMonth, min, max, maxDay) {
            val dayStart = if (min != null && selectedYear == min.get(Calendar.YEAR) &&
                selectedMonth == min.get(Calendar.MONTH) + 1
            ) min.get(Calendar.DAY_OF_MONTH) else 1
            val dayEnd = if (max != null && selectedYear == max.get(Calendar.YEAR) &&
                selectedMonth == max.get(Calendar.MONTH) + 1
            ) max.get(Calendar.DAY_OF_MONTH) else maxDay
            dayStart..dayEnd.coerceAtMost(maxDay)
        }
        val days = remember(dayRange) { dayRange.toList() }

        // These effects cascade: a year clamp can change monthRange, whose effect clamps the
        // month, which can change dayRange and clamp the day. They run after composition, so a
        // frame may briefly hold an out-of-range value.
        LaunchedEffect(minYear, maxYear) {
            selectedYear = clampToRange(selectedYear, minYear..maxYear)
        }

        LaunchedEffect(monthRange) {
            selectedMonth = clampToRange(selectedMonth, monthRange)
        }

        LaunchedEffect(dayRange) {
            selectedDay = clampToRange(selectedDay, dayRange)
        }

        // Without the platform default width and with decorFitsSystemWindows off, the dialog
        // covers the whole window. The insets padding below keeps content clear of the navigation
        // and caption bars.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            val fullscreenSheetBg = Color.White
            // Hour and minute lists are fixed and ignore the bounds, so the time is not limited on
            // a boundary date.
            val hours = remember { (0..23).toList() }
            val minutes = remember { (0..59).toList() }
            Column(
                modifier = Modifier.fillMaxSize().background(fullscreenSheetBg).windowInsetsPadding(WindowInsets.navigationBars).windowInsetsPadding(WindowInsets.captionBar)
            ) {
                // 顶部栏
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, "返回", tint = TextPrimary)
                    }
                    Text(title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = TextPrimary)
                    // The result is built from the current states, so when includeTime is false
                    // the hour and minute still come from initial. The sheet only closes through
                    // onDismiss, so the caller must stop passing show as true.
                    IconButton(onClick = {
                        val cal = buildCalendar(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute)
                        onConfirm(formatDateTimeValue(cal))
                        onDismiss()
                    }) {
                        Icon(Icons.Default.Done, "完成", tint = BrandPrimary)
                    }
                }
                // 滚轮区域
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                // Before the clamp effects run, a selection can fall outside its list; using the
                // first entry then gives each wheel a value that is in its list.
                val centeredYear = allYears.find { it == selectedYear } ?: allYears.first()
                val centeredMonth = months.find { it == selectedMonth } ?: months.first()
                val centeredDay = days.find { it == selectedDay } ?: days.first()

                WheelIntColumn(
                    values = allYears,
                    selected = centeredYear,
                    onSelected = { selectedYear = it },
                    format = { "${it}年" },
                    modifier = Modifier.weight(1f)
                )
                WheelIntColumn(
                    values = months,
                    selected = centeredMonth,
                    onSelected = { selectedMonth = it },
                    format = { "${it}月" },
                    modifier = Modifier.weight(1f)
                )
                WheelIntColumn(
                    values = days,
                    selected = centeredDay,
                    onSelected = { selectedDay = it },
                    format = { "${it}日" },
                    modifier = Modifier.weight(1f)
                )
                // The hour and minute wheels appear only with includeTime, and then share the row
                // width equally with the date wheels.
                if (includeTime) {
                    WheelIntColumn(
                        values = hours,
                        selected = selectedHour,
                        onSelected = { selectedHour = it },
                        format = { "${it}时" },
                        modifier = Modifier.weight(1f)
                    )
                    WheelIntColumn(
                        values = minutes,
                        selected = selectedMinute,
                        onSelected = { selectedMinute = it },
                        format = { "${it}分" },
                        modifier = Modifier.weight(1f)
                    )
                }
                }
            }
        }
    }
}

/**
 * An index is mapped back through getOrNull, so an out-of-range index is ignored, and a selected
 * value missing from values shows index 0.
 */
@Composable
internal fun WheelIntColumn(
    values: List<Int>,
    selected: Int,
    onSelected: (Int) -> Unit,
    format: (Int) -> String,
    modifier: Modifier = Modifier
) {
    // Labels are keyed on values alone, so a new format lambda with the same values reuses the old
    // labels.
    val labels = remember(values) { values.map(format) }
    val selectedIndex = values.indexOf(selected).coerceAtLeast(0)
    WheelTextColumn(
        labels = labels,
        selectedIndex = selectedIndex,
        onSelectedIndexChange = { idx -> values.getOrNull(idx)?.let { onSelected(it) } },
        modifier = modifier
    )
}

/**
 * Five 44dp rows are shown, and the list has two rows of padding above and below. An item scrolled
 * to the first-visible position with zero offset therefore sits in the middle row, which the
 * divider overlay frames.
 */
@Composable
private fun WheelTextColumn(
    labels: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    if (labels.isEmpty()) return

    val itemHeight = 44.dp
    val pickerHeight = itemHeight * 5f
    val spacerHeight = itemHeight * 2f
    val initial = selectedIndex.coerceIn(0, labels.lastIndex)
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initial)
    val snapFlingBehavior = rememberSnapFlingBehavior(listState)
    // The index of the row currently nearest the centre drives the live highlight. It is reset
    // when labels change so a stale index from a longer list is not kept.
    val lastCenteredIndex = remember(labels) { mutableIntStateOf(initial) }

    // This re-centres the wheel when the parent moves the selection, for example when a day clamp
    // follows a shorter month.
    LaunchedEffect(initial, labels) {
        lastCenteredIndex.intValue = initial
        listState.scrollToItem(index = initial)
    }

    // 滚动过程中实时追踪中心位置的格子
    LaunchedEffect(listState, labels) {
        // Every scroll position change recomputes the centre row, so the highlight follows the
        // finger before the wheel settles.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect {
                lastCenteredIndex.intValue = resolveCenterIndex(listState, labels, lastCenteredIndex)
            }
    }

    // 滚轮停止时以中心位置的格子作为选中项
    LaunchedEffect(listState, labels) {
        // Only transitions to "not scrolling" pass, so the selection is reported when a drag or
        // snap fling ends. The first emission is also false, so the current centre is reported
        // once when the effect starts.
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .filter { !it }
            .collect {
                val index = resolveCenterIndex(listState, labels, lastCenteredIndex)
                lastCenteredIndex.intValue = index
                onSelectedIndexChange(index)
            }
    }

    Box(
        modifier = modifier.height(pickerHeight),
        contentAlignment = Alignment.Center
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = spacerHeight),
            horizontalAlignment = Alignment.CenterHorizontally,
            flingBehavior = snapFlingBehavior
        ) {
            itemsIndexed(labels) { index, label ->
                // 中心位置的格子高亮显示
                val isSelected = lastCenteredIndex.intValue == index
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(itemHeight),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label,
                        style = if (isSelected) {
                            MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                        } else {
                            MaterialTheme.typography.bodyLarge
                        },
                        color = if (isSelected) BrandPrimary else TextPrimary
                    )
                }
            }
        }

        // The overlay is drawn on top of the list: two equal weighted spacers centre a one-row gap
        // between two dividers, marking the row that resolveCenterIndex picks.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(pickerHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(modifier = Modifier.weight(1f))
            HorizontalDivider(
                modifier = Modifier.width(64.dp),
                color = Color(0xFFE0E0E0),
                thickness = 1.dp
            )
            Box(modifier = Modifier.height(itemHeight))
            HorizontalDivider(
                modifier = Modifier.width(64.dp),
                color = Color(0xFFE0E0E0),
                thickness = 1.dp
            )
            Box(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Picks the visible item whose midpoint lies nearest the viewport midpoint, both in layoutInfo
 * coordinates; with midpoints 66, 110 and 154 and a centre of 110, the second item wins. It keeps
 * the last known index when nothing is laid out.
 */
internal fun resolveCenterIndex(
    listState: LazyListState,
    labels: List<String>,
    fallback: MutableIntState
): Int {
    val layoutInfo = listState.layoutInfo
    if (layoutInfo.visibleItemsInfo.isEmpty()) return fallback.intValue
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    val closest = layoutInfo.visibleItemsInfo.minByOrNull { item ->
        abs((item.offset + item.size / 2) - viewportCenter)
    }
    return closest?.index?.coerceIn(0, labels.lastIndex) ?: fallback.intValue
}

/**
 * The calendar starts at the current time, so seconds and milliseconds are zeroed. All fields are
 * set before any read, and the calendar resolves them together when its time is taken.
 */
internal fun buildCalendar(year: Int, month: Int, day: Int, hour: Int, minute: Int): Calendar {
    val cal = DateUtils.chinaCalendar()
    cal.set(Calendar.YEAR, year)
    cal.set(Calendar.MONTH, month - 1)
    cal.set(Calendar.DAY_OF_MONTH, day)
    cal.set(Calendar.HOUR_OF_DAY, hour)
    cal.set(Calendar.MINUTE, minute)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal
}

/**
 * When the range is empty (first greater than last), a value below first returns first, so first
 * takes precedence.
 */
private fun clampToRange(value: Int, range: IntRange): Int {
    if (value < range.first) return range.first
    if (value > range.last) return range.last
    return value
}
