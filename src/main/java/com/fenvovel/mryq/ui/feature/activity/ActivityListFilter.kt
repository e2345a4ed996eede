/*
 * Builds the filter row shown above an activity list, the bottom-sheet chooser each chip opens,
 * and helpers that label the chips and reorder activities by start date. The bar renders three
 * chips. Each chip passes a tap to its click callback, or, when selected, shows a close icon that
 * calls its clear callback. The sheet only reports a chosen value, or null for the unrestricted
 * row, through onSelect; the caller keeps the selection and closes the sheet.
 * filterActivitiesByDateSort then applies the chosen sort values to a list of ActivityItem.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.ActivityItem

/**
 * The first parameter group reaches the body only as defaults of the second group. A caller
 * passing both nearLabel and modeText gets modeText, and nearLabel shows only when modeText is
 * left at its default.
 */
@Composable
fun ActivityListFilterBar(
    nearLabel: String = "",
    sortLabel: String = "",
    dateLabel: String = "",
    nearSelected: Boolean = false,
    sortSelected: Boolean = false,
    dateSelected: Boolean = false,
    onNearClick: () -> Unit = {},
    onSortClick: () -> Unit = {},
    onDateClick: () -> Unit = {},
    onClearNear: () -> Unit = {},
    onClearSort: () -> Unit = {},
    onClearDate: () -> Unit = {},
    modifier: Modifier = Modifier,
    // The recommendation screen's names: mode chip (nearby), primary (sort) and secondary (date).
    modeText: String = nearLabel,
    primaryText: String = sortLabel,
    secondaryText: String = dateLabel,
    isNearby: Boolean = nearSelected,
    primaryActive: Boolean = sortSelected,
    secondaryActive: Boolean = dateSelected,
    onShowModeSheet: () -> Unit = onNearClick,
    onShowPrimarySheet: () -> Unit = onSortClick,
    onShowSecondarySheet: () -> Unit = onDateClick,
    onClearSorts: () -> Unit = onClearNear,
    onResetSort: () -> Unit = onClearSort,
    onClearDateSort: () -> Unit = onClearDate,
) {
    // These locals shadow the parameters of the same names, so the body reads only the
    // second-group values.
    val nearLabel = modeText
    val sortLabel = primaryText
    val dateLabel = secondaryText
    val nearSelected = isNearby
    val sortSelected = primaryActive
    val dateSelected = secondaryActive
    val onNearClick = onShowModeSheet
    val onSortClick = onShowPrimarySheet
    val onDateClick = onShowSecondarySheet
    val onClearNear = onClearSorts
    val onClearSort = onResetSort
    val onClearDate = onClearDateSort
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the nearby chip has a leading icon. The other two chips show text and a trailing
        // icon.
        ActivityListFilterChip(
            text = nearLabel,
            onClick = onNearClick,
            selected = nearSelected,
            onClear = onClearNear,
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = Color(0xFFFF7A00)
                )
            }
        )
        ActivityListFilterChip(
            text = sortLabel,
            onClick = onSortClick,
            selected = sortSelected,
            onClear = onClearSort
        )
        ActivityListFilterChip(
            text = dateLabel,
            onClick = onDateClick,
            selected = dateSelected,
            onClear = onClearDate
        )
    }
}

/**
 * The whole chip is one clickable row calling onClick. When selected, the trailing close icon has
 * its own clickable that calls onClear. Otherwise the arrow has none, so tapping it counts as a
 * chip tap.
 */
@Composable
fun ActivityListFilterChip(
    text: String,
    onClick: () -> Unit = {},
    selected: Boolean = false,
    onClear: () -> Unit = {},
    leadingIcon: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .background(Color(0xFFFFF8ED), RoundedCornerShape(4.dp))
            .clickable { onClick() }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        leadingIcon?.invoke()
        // The gap is added only with an icon, so icon-less chips start directly with their text.
        if (leadingIcon != null) {
            Spacer(modifier = Modifier.width(2.dp))
        }
        Text(
            text = text,
            color = Color(0xFF333333),
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.width(2.dp))
        // Selection decides the trailing icon: a 14dp close icon that clears, or a 16dp drop-down
        // arrow that only decorates.
        if (selected) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .clickable { onClear() },
                tint = Color(0xFF666666)
            )
        } else {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF666666)
            )
        }
    }
}

/**
 * options are (label, value) pairs. The first pair element is displayed and the second is compared
 * with selectedValue and passed to onSelect. Selecting a row does not dismiss the sheet itself;
 * onDismiss fires only on the sheet's own dismiss request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityFilterOptionSheet(
    title: String,
    selectedValue: String?,
    options: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    onSelect: (String?) -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            Text(
                text = title,
                modifier = Modifier.padding(vertical = 10.dp),
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // This fixed "unrestricted" row sits above the scrolling list and reports null, the
            // same value that marks it as checked.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(null) }
                    .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "不限",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF333333),
                    fontSize = 15.sp
                )
                // A null selectedValue checks only this row, because option values are non-null
                // strings and cannot equal null.
                if (selectedValue == null) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFFFF7A00)
                    )
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))
            val listState = rememberScrollState()
            // Only the options scroll, capped at 480dp, while the title and unrestricted row stay
            // in place. The navigation-bar padding keeps the last rows clear of the system bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(listState)
                    .navigationBarsPadding()
            ) {
                options.forEach { (label, value) ->
                    val isSelected = value == selectedValue
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(value) }
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF333333),
                            fontSize = 15.sp
                        )
                        if (isSelected) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(0xFFFF7A00)
                            )
                        }
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))
                }
                // Trailing space after the last divider so the final option is not flush with the
                // sheet's bottom edge.
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Any value other than the two known keys, including null, falls back to the generic placeholder
 * label.
 */
fun activitySortLabel(value: String?): String = when (value) {
    "hot" -> "热度"
    "newest" -> "最新"
    else -> "排序"
}

fun activityDateSortLabel(value: String?): String = when (value) {
    "newest" -> "最新"
    "oldest" -> "最早"
    else -> "日期"
}

/**
 * Example: dateSort null with sort "newest" gives order "newest", so items come out latest start
 * first. dateSort "oldest" wins over any sort. sort "hot" with dateSort null returns the input
 * list unchanged. Any order other than "oldest" is treated as newest-first.
 */
fun filterActivitiesByDateSort(
    list: List<ActivityItem>,
    sort: String?,
    dateSort: String?
): List<ActivityItem> {
    // Without an explicit date order, a "newest" general sort implies newest-first by start date.
    val order = dateSort ?: if (sort == "newest") "newest" else null
    if (order == null) return list
    // Keys compare as strings, character by character, so the result is chronological only for
    // fixed-width, zero-padded, year-first dates. sortedWith is stable, so equal keys keep their
    // input order.
    val sorted = list.sortedWith { a, b ->
        compareValues(
            activityStartDateKey(a.start_time),
            activityStartDateKey(b.start_time)
        )
    }
    // asReversed returns a reversed view of the stable ascending result. Equal keys therefore
    // appear in reverse input order when sorting newest-first.
    return if (order == "oldest") sorted else sorted.asReversed()
}

/**
 * Trimming and keeping the first 10 characters drops any time-of-day part, so same-day items tie.
 * A null start_time becomes an empty key that sorts before every non-empty key. Such items come
 * first for "oldest" and last for "newest".
 */
private fun activityStartDateKey(value: String?): String =
    value?.trim()?.take(10).orEmpty()
