/*
 * Deletes the chosen location ids through the remote store. On success it prunes the local list,
 * clears selection, leaves edit mode, closes the confirm dialog and shows a toast. On error it
 * shows the exception message, or a fallback, and leaves list, selection and dialog as they were.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast

suspend fun deleteSelectedLocations(
    context: Context,
    deletingIds: Set<String>,
    isDeleting: MutableState<Boolean>,
    locations: MutableState<List<ActivityCommonLocation>>,
    selectedIds: MutableState<Set<String>>,
    isEditMode: MutableState<Boolean>,
    showDeleteConfirmDialog: MutableState<Boolean>,
) {
    isDeleting.value = true
    when (val result = ActivityCommonLocationsStore.deleteRemote(context.applicationContext, deletingIds)) {
        is NetworkResult.Success -> {
            val locationList = locations.value
            // Filters the list value read after the remote call returns, so changes made during
            // the call are kept.
            applyLocations(context, locations, locationList.filterNot { deletingIds.contains(it.id) })
            selectedIds.value = emptySet()
            isEditMode.value = false
            showDeleteConfirmDialog.value = false

            CustomToast.show(context, "已删除选中地址")
        }
        is NetworkResult.Error -> {
            CustomToast.failure(context, result.exception.message ?: "删除失败")
        }
    }
    // Sits after the when, so both branches clear the deleting flag.
    isDeleting.value = false
}
