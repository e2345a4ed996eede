/*
 * Shows a bottom-sheet picker for a province, a city and an optional district, and matches place
 * names against region data. Region data is read from a JSON asset into a tree of RegionNode
 * values with provinces at the top, then cities, then districts. The tree is loaded off the main
 * thread and exposed as Compose state. The sheet keeps one selected index per level and rebuilds
 * the lower columns from the current upper selection. Each column scrolls to keep its selected row
 * in view.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns true when two names are equal after trimming, equal after dropping one administrative
 * suffix, or when either contains the other. For example, "广东省" and "广东" match after the suffix is
 * removed. If either name is blank, the result is always false.
 */
private fun regionNamesMatch(a: String, b: String): Boolean {
    val x = a.trim()
    val y = b.trim()
    if (x.isBlank() || y.isBlank()) return false
    if (x == y) return true
    // The suffixes are removed in this fixed order, at most once each, so "香港特别行政区" becomes "香港".
    val normalize = { t: String ->
        t.removeSuffix("省").removeSuffix("市").removeSuffix("自治区")
            .removeSuffix("特别行政区").trim()
    }
    val nx = normalize(x)
    val ny = normalize(y)
    // The containment check also lets a short name match a longer one, so "广州" matches "广州市天河区".
    return nx == ny || x.contains(y) || y.contains(x)
}

/** 根据逆地理编码得到的省/市名称，在下拉 options 中匹配省级与下级（市或区县）。 */
fun matchRegionFromGeocoderAddress(
    options: List<RegionNode>,
    adminArea: String?,
    locality: String?,
    subAdminArea: String?
): Pair<String, String>? {
    if (options.isEmpty()) return null
    // If adminArea is null or blank, subAdminArea stands in as the province name.
    val adminNorm = adminArea?.trim().orEmpty().ifBlank { subAdminArea?.trim().orEmpty() }
    if (adminNorm.isBlank()) return null
    // Only the first matching province is used, so the order of options decides ties.
    val province = options.firstOrNull { regionNamesMatch(it.name, adminNorm) } ?: return null
    // The candidates are tried in this order: locality, subAdminArea, then the province name.
    // Including the province name lets a child named after its province still match. Blank and
    // duplicate candidates are dropped.
    val candidates = listOfNotNull(
        locality,
        subAdminArea,
        province.name
    ).map { it.trim() }.filter { it.isNotBlank() }.distinct()
    // If no child matches, the first child is used. If the province has no children, the province
    // name is returned in both slots.
    val cityRow = province.children.firstOrNull { c ->
        candidates.any { cand -> regionNamesMatch(c.name, cand) }
    } ?: province.children.firstOrNull() ?: return province.name to province.name
    return province.name to cityRow.name
}

/**
 * Strips every run of digits, so "广州市天河区 88号" becomes "广州市天河区 号".
 */
private fun normalizeRegionText(text: String): String {
    return text.replace(Regex("\\d+"), "").trim()
}

/**
 * Scrolls so the selected row sits about two rows below the top. Indices 0 and 1 both scroll to 0.
 */
private suspend fun scrollNearSelected(state: LazyListState, selectedIndex: Int) {
    val safeIndex = (selectedIndex - 2).coerceAtLeast(0)
    state.scrollToItem(safeIndex)
}

/**
 * Reads the whole asset as text on the IO dispatcher and parses it with Gson. Entries with blank
 * names are dropped at every level, and null lists count as empty. Read and parse errors are
 * thrown to the caller.
 */
private suspend fun loadRegionNodesFromAssets(
    context: android.content.Context,
    assetPath: String
): List<RegionNode> = withContext(Dispatchers.IO) {
    val json = context.assets.open(assetPath).bufferedReader().use { it.readText() }
    val type = object : TypeToken<List<ProvinceJson>>() {}.type
    // Gson returns null for empty input, which is turned into an empty list here.
    val raw: List<ProvinceJson> = Gson().fromJson(json, type) ?: emptyList()
    raw.mapNotNull { province ->
        val name = province.name?.trim().orEmpty()
        if (name.isBlank()) return@mapNotNull null
        val cities = province.city.orEmpty().mapNotNull { city ->
            val cityName = city.name?.trim().orEmpty()
            if (cityName.isBlank()) return@mapNotNull null
            RegionNode(
                name = cityName,
                children = city.area.orEmpty().mapNotNull { area ->
                    val areaName = area.trim()
                    if (areaName.isBlank()) null else RegionNode(name = areaName)
                }
            )
        }
        RegionNode(name = name, children = cities)
    }
}

/**
 * The state starts at initialValue and reloads when assetPath changes. A failed or empty load
 * keeps the previous value.
 */
@Composable
fun rememberRegionNodesFromAssets(
    assetPath: String = "regions/province.json",
    initialValue: List<RegionNode> = emptyList()
): State<List<RegionNode>> {
    val context = LocalContext.current
    return produceState(initialValue = initialValue, assetPath) {
        runCatching { loadRegionNodesFromAssets(context, assetPath) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let { value = it }
    }
}

/**
 * The three index states drive everything else: the city and district columns, the scroll
 * positions, and the values passed to onConfirm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegionPickerBottomSheet(
    options: List<RegionNode>,
    initialText: String = "",
    showDistrict: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val provinceListState = rememberLazyListState()
    val cityListState = rememberLazyListState()
    val districtListState = rememberLazyListState()
    val provinceIndex = remember { mutableStateOf(0) }
    val cityIndex = remember { mutableStateOf(0) }
    val districtIndex = remember { mutableStateOf(0) }

    // Presets the selection from initialText. At each level, the first node whose name appears
    // inside the text is chosen, and index 0 is used when none does. Each level searches only the
    // children of the level above.
    LaunchedEffect(initialText, options) {
        if (options.isEmpty()) return@LaunchedEffect
        val normalized = normalizeRegionText(initialText)
        provinceIndex.value = options.indexOfFirst { normalized.contains(it.name) }.coerceAtLeast(0)
        val cities = options.getOrNull(provinceIndex.value)?.children ?: emptyList()
        cityIndex.value = cities.indexOfFirst { normalized.contains(it.name) }.coerceAtLeast(0)
        if (showDistrict) {
            val districts = cities.getOrNull(cityIndex.value)?.children ?: emptyList()
            districtIndex.value = districts.indexOfFirst { normalized.contains(it.name) }.coerceAtLeast(0)
        } else {
            districtIndex.value = 0
        }
        // Scrolling happens after all indices are set, so each list jumps to its preset row.
        scrollNearSelected(provinceListState, provinceIndex.value)
        scrollNearSelected(cityListState, cityIndex.value)
        if (showDistrict) scrollNearSelected(districtListState, districtIndex.value)
    }

    // These lists are derived again on every recomposition, so a province or city change at once
    // replaces the columns below it.
    val cities = options.getOrNull(provinceIndex.value)?.children ?: emptyList()
    val districts = cities.getOrNull(cityIndex.value)?.children ?: emptyList()

    // These effects also restart when a list size changes, so a column that gets new contents
    // scrolls back to its selection.
    LaunchedEffect(provinceIndex.value, options.size) {
        if (options.isNotEmpty()) scrollNearSelected(provinceListState, provinceIndex.value)
    }
    LaunchedEffect(cityIndex.value, cities.size) {
        if (cities.isNotEmpty()) scrollNearSelected(cityListState, cityIndex.value)
    }
    LaunchedEffect(districtIndex.value, districts.size) {
        if (showDistrict && districts.isNotEmpty()) {
            scrollNearSelected(districtListState, districtIndex.value)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onDismiss) { Text("取消") }
                // Reads the names at the current indices. An out-of-range index gives an empty
                // string. When districts are hidden, the district is always an empty string. This
                // handler does not call onDismiss.
                TextButton(onClick = {
                    val province = options.getOrNull(provinceIndex.value)?.name.orEmpty()
                    val city = cities.getOrNull(cityIndex.value)?.name.orEmpty()
                    val district = if (showDistrict) {
                        districts.getOrNull(districtIndex.value)?.name.orEmpty()
                    } else {
                        ""
                    }
                    onConfirm(province, city, district)
                }) { Text("确定") }
            }
            Row(modifier = Modifier.fillMaxWidth().height(300.dp)) {
                RegionList(
                    labels = options.map { it.name },
                    selectedIndex = provinceIndex.value,
                    onSelect = {
                        provinceIndex.value = it
                        cityIndex.value = 0
                        districtIndex.value = 0
                    },
                    listState = provinceListState,
                    modifier = Modifier.weight(1f)
                )
                RegionList(
                    labels = cities.map { it.name },
                    selectedIndex = cityIndex.value,
                    onSelect = {
                        cityIndex.value = it
                        districtIndex.value = 0
                    },
                    listState = cityListState,
                    modifier = Modifier.weight(1f)
                )
                if (showDistrict) {
                    RegionList(
                        labels = districts.map { it.name },
                        selectedIndex = districtIndex.value,
                        onSelect = { districtIndex.value = it },
                        listState = districtListState,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
internal fun RegionList(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    listState: androidx.compose.foundation.lazy.LazyListState,
    modifier: Modifier = Modifier,
) {
    val selectedBg = Color(0xFFF5F5F5)
    val selectedText = Color(0xFF333333)
    val normalText = Color(0xFF999999)
    LazyColumn(
        modifier = modifier.fillMaxHeight(),
        state = listState,
        contentPadding = PaddingValues(vertical = 4.dp),
        verticalArrangement = Arrangement.Center
    ) {
        items(labels.size) { index ->
            val isSelected = index == selectedIndex
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp)
                    .background(if (isSelected) selectedBg else Color.Transparent, shape = RoundedCornerShape(11.dp))
                    .clickable { onSelect(index) }
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = labels[index],
                    color = if (isSelected) selectedText else normalText,
                    fontSize = 18.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
