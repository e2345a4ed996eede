/*
 * Renders the body of a bottom sheet for picking a province, a city and an optional district. It
 * has a header row with cancel and confirm buttons around a title, a divider, and then
 * side-by-side scrolling lists, one per level. The class is a composable lambda with a ColumnScope
 * receiver, so it can be passed wherever such sheet content is expected. Selection lives in three
 * MutableState indices held by the caller: the lists write to them and the confirm button reads
 * them. The city and district lists are used as given and are never derived here from the chosen
 * province.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PrimaryBlue = Color(0xFF1677FF)

/**
 * Scroll states come from the caller, so each column keeps its scroll position when this content
 * recomposes.
 */
private class RegionPickerBottomSheetColumnContent(
    private val onDismiss: () -> Unit,
    private val provinces: List<RegionNode>,
    private val cities: List<RegionNode>,
    private val showDistrict: Boolean,
    private val districts: List<RegionNode>,
    private val onConfirm: (String, String, String) -> Unit,
    private val provinceIndex: MutableState<Int>,
    private val cityIndex: MutableState<Int>,
    private val districtIndex: MutableState<Int>,
    private val provinceListState: LazyListState,
    private val cityListState: LazyListState,
    private val districtListState: LazyListState,
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        with(p1) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onDismiss) {
                        Text(text = "取消", color = PrimaryBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }

                    Text(
                        text = "选择城市",
                        color = Color(0xFF333333),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )

                    // Out-of-range indices give empty names instead of throwing, so cityIndex 5
                    // with three cities confirms an empty city. The district is empty whenever
                    // showDistrict is false, whatever districtIndex holds.
                    TextButton(onClick = {
                        val prov = provinces.getOrNull(provinceIndex.value)?.name.orEmpty()
                        val city = cities.getOrNull(cityIndex.value)?.name.orEmpty()
                        val district = if (showDistrict) districts.getOrNull(districtIndex.value)?.name.orEmpty() else ""
                        onConfirm(prov, city, district)
                    }) {
                        Text(text = "确定", color = PrimaryBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                Divider(color = Color(0xFFF2F2F2), thickness = 1.dp)

                // All columns share one fixed height and align at the top, and each has weight 1f
                // so they split the width equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(320.dp)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    RegionList(
                        labels = provinces.map { it.name },
                        selectedIndex = provinceIndex.value,
                        // A new province resets the lower levels
                        onSelect = { newIndex ->
                            provinceIndex.value = newIndex
                            cityIndex.value = 0
                            districtIndex.value = 0
                        },
                        listState = provinceListState,
                        modifier = Modifier.weight(1f),
                    )
                    // Only the highlighted row is clamped, and cityIndex itself keeps its value.
                    // For example, index 4 with three cities highlights index 2. With no cities,
                    // maxOf keeps the range at 0..0 so coerceIn does not throw on a negative upper
                    // bound. Picking a city sets the district back to the first entry.
                    RegionList(
                        labels = cities.map { it.name },
                        selectedIndex = cityIndex.value.coerceIn(0, maxOf(0, cities.size - 1)),
                        onSelect = { newIndex ->
                            cityIndex.value = newIndex
                            districtIndex.value = 0
                        },
                        listState = cityListState,
                        modifier = Modifier.weight(1f),
                    )
                    // When the district column is hidden, the province and city columns take half
                    // the width each.
                    if (showDistrict) {
                        // The district highlight is clamped the same way as the city one, so a
                        // leftover index from a longer list shows as the last district.
                        RegionList(
                            labels = districts.map { it.name },
                            selectedIndex = districtIndex.value.coerceIn(0, maxOf(0, districts.size - 1)),
                            onSelect = { newIndex -> districtIndex.value = newIndex },
                            listState = districtListState,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
