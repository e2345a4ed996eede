/*
 * A Compose screen for viewing saved activity locations and multi-selecting them for deletion,
 * plus helpers shared with the activity form. The screen seeds its list from
 * ActivityCommonLocationsStore and then calls refreshCommonLocations once. Selection is a Set of
 * ids toggled through SelectionToggle. The delete dialog passes a snapshot of that set, along with
 * the related states, to deleteSelectedLocations. applyLocations keeps the on-screen list and the
 * store in step. trySelectMatchedCommonLocation copies a matched location's fields into the form's
 * states.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 点选/取消点选一个地址（编辑模式下）。 */
internal class SelectionToggle(
    private val location: ActivityCommonLocation,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Each call builds a new Set and assigns it, which is what lets Compose see the change. For
     * example, {a} toggled with id a becomes {}, and toggled again becomes {a}.
     */
    override fun invoke() {
        selectedIds.value = if (selectedIds.value.contains(location.id)) {
            selectedIds.value - location.id
        } else {
            selectedIds.value + location.id
        }
    }
}

/** 写入界面上的地址列表，并同步本地缓存。 */
internal fun applyLocations(
    context: Context,
    locations: MutableState<List<ActivityCommonLocation>>,
    newList: List<ActivityCommonLocation>,
) {
    // Updates the UI state first, then persists the same list using the application context.
    locations.value = newList
    ActivityCommonLocationsStore.save(context.applicationContext, newList)
}

/** 从服务端刷新常用地址，失败时保留当前列表；返回刷新后的列表。 */
internal suspend fun refreshCommonLocations(
    context: Context,
    commonLocations: MutableState<List<ActivityCommonLocation>>,
): List<ActivityCommonLocation> {
    // coroutineScope does not return until every coroutine launched inside MapPickerLauncher's
    // invoke has finished. The returned value is therefore whatever the state holds afterwards.
    coroutineScope { MapPickerLauncher(context, commonLocations).run { invoke() } }
    return commonLocations.value
}

@Composable
internal fun CommonLocationManageRow(
    location: ActivityCommonLocation,
    isEditing: Boolean,
    isSelected: Boolean,
    onSelectionToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            // 非编辑时不挂点击，点按交给外层的选择地址
            .then(if (isEditing) Modifier.clickable(onClick = onSelectionToggle) else Modifier)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isEditing) {
            // The checkbox and the row call the same toggle, so tapping either one flips the
            // selection once.
            Checkbox(checked = isSelected, onCheckedChange = { onSelectionToggle() })
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(location.name, color = Color(0xFF333333), fontSize = 15.sp)
            if (location.detail.isNotBlank()) {
                Text(location.detail, color = Color(0xFF999999), fontSize = 13.sp)
            }
        }
    }
}

/**
 * 常用地址管理：列出服务端保存的活动地址，编辑模式下可多选删除。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonLocationsManageScreen(
    onBack: () -> Unit,
    onSelectLocation: (ActivityCommonLocation) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val locations = remember { mutableStateOf(ActivityCommonLocationsStore.load(context)) }
    val isEditMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val isDeleting = remember { mutableStateOf(false) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition, after the stored
    // list has already been shown.
    LaunchedEffect(Unit) { refreshCommonLocations(context, locations) }

    if (showDeleteConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog.value = false },
            title = { Text("删除地址") },
            text = { Text("确定删除选中的 ${selectedIds.value.size} 个地址？") },
            confirmButton = {
                TextButton(enabled = !isDeleting.value, onClick = {
                    val deletingIds = selectedIds.value
                    scope.launch {
                        // deletingIds was captured at click time, so the delete acts on the set
                        // the dialog counted even if the selection changes later.
                        deleteSelectedLocations(context, deletingIds, isDeleting, locations, selectedIds, isEditMode, showDeleteConfirmDialog)
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmDialog.value = false }) { Text("取消") } }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("常用地址", fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    if (isEditMode.value && selectedIds.value.isNotEmpty()) {
                        // The delete action appears only in edit mode with at least one selection.
                        TextButton(onClick = { showDeleteConfirmDialog.value = true }) { Text("删除", color = Color(0xFFE53935)) }
                    }
                    TextButton(onClick = {
                        isEditMode.value = !isEditMode.value
                        selectedIds.value = emptySet()
                    }) { Text(if (isEditMode.value) "完成" else "管理", color = Color(0xFFFF9B42)) }
                }
            )
        },
        containerColor = Color(0xFFF7F7F7)
    ) { padding ->
        if (locations.value.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("暂无常用地址", color = Color(0xFF999999), fontSize = 14.sp)
            }
        } else {
            // The item renderer is given the edit and selection states. The outer Box below
            // handles taps only when not editing, so a tap either picks a location or is left to
            // the row's own selection toggle.
            val itemContent = CommonLocationItem(locations.value, isEditMode, selectedIds)
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                items(locations.value.size) { index ->
                    val location = locations.value[index]
                    Box(Modifier.clickable(enabled = !isEditMode.value) { onSelectLocation(location) }) {
                        // Passes the LazyItemScope and index through to the shared item renderer.
                        itemContent(this@items, index)
                    }
                }
            }
        }
    }
}

/**
 * 在刷新后的常用地址里找出与当前草稿地点相同的一项并选中：先按后端地点ID，再按坐标（500 米内），
 * 最后按名称。找到后以常用地址的内容填写地点。
 */
internal fun trySelectMatchedCommonLocation(
    selectedCommonLocationId: MutableState<String>,
    backendLocationIdHint: MutableState<String>,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
    detailAddress: MutableState<String>,
    locationLatitude: MutableState<Double>,
    locationLongitude: MutableState<Double>,
    addressCategoryDraft: MutableState<String>,
    locations: List<ActivityCommonLocation>,
) {
    // A saved selection id wins over the backend hint, and both win over coordinates and name.
    val matched = findCommonLocationById(selectedCommonLocationId.value, locations)
        ?: findCommonLocationById(backendLocationIdHint.value, locations)
        ?: findCommonLocationByCoordinates(locationLatitude.value, locationLongitude.value, locations)
        ?: findMatchingCommonLocation(locationName.value, locations)
        ?: return
    // When the match cannot be resolved, the function returns before any write, so every state,
    // including the selected id, stays as it was.
    val resolved = matched.toResolvedLocation() ?: return
    selectedCommonLocationId.value = matched.id
    locationName.value = resolved.venue
    locationAddress.value = resolved.address
    detailAddress.value = resolved.addressDetail
    locationLatitude.value = resolved.latitude
    locationLongitude.value = resolved.longitude
    // The category comes from the matched entry itself, not from the resolved location.
    addressCategoryDraft.value = matched.category
}
