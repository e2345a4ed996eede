/*
 * Shows the draft's time and location summaries in a sheet and sends each action either to a state
 * change or outward. The time and deadline clicks do not edit anything here; they only set the
 * active date-time field for a picker driven by that state. The map actions start the place picker
 * activity through the launcher that was passed in, and that launcher's owner handles the result.
 * Picking a saved location hands every location holder to applyCommonLocationSelection. Managing
 * saved locations closes the sheet and then navigates away. Done and Cancel both only hide the
 * sheet and revert nothing.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Bottom sheet content for editing the draft's time and location. */
internal class PublishActivityDraftTimeLocationSheet(
    private val mapPickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val selectedCommonLocationIdDelegate: MutableState<String>,
    private val backendLocationIdHintDelegate: MutableState<String>,
    private val locationNameDelegate: MutableState<String>,
    private val locationAddressDelegate: MutableState<String>,
    private val detailAddressDelegate: MutableState<String>,
    private val locationLatitudeDelegate: MutableState<Double>,
    private val locationLongitudeDelegate: MutableState<Double>,
    private val onNavigate: (String) -> Unit,
    private val startTimeDelegate: MutableState<String>,
    private val endTimeDelegate: MutableState<String>,
    private val deadlineTimeDelegate: MutableState<String>,
    private val commonLocationsDelegate: MutableState<List<ActivityCommonLocation>>,
    private val pendingDraftEndTimePickDelegate: MutableState<Boolean>,
    private val activeDateTimeFieldDelegate: MutableState<ActivityDateTimeField?>,
    private val addressCategoryDraftDelegate: MutableState<String>,
    private val showDraftTimeLocationSheetDelegate: MutableState<Boolean>,
) {
    /**
     * The summaries are built from holder values read during composition, so they update whenever
     * those holders change.
     */
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // Start and end are formatted together as one range label.
        val draftTimeSummary = formatDraftReviewTimeRange(
        startTime = startTimeDelegate.value,
        endTime = endTimeDelegate.value,
        )
        // The deadline gets its own label and its own click target.
        val draftDeadlineSummary = formatDraftReviewDeadline(deadlineTimeDelegate.value)
        // Location texts are only shown once valid coordinates have been picked.
        val draftLocationName = if (hasValidActivityCoordinates(locationLatitudeDelegate.value, locationLongitudeDelegate.value)) {
        // A blank name falls back to the address. For example, name "" with address "X" shows "X".
        locationNameDelegate.value.ifBlank { locationAddressDelegate.value }
    } else {
        ""
    }
        // The detail address uses the same coordinate check, so it is shown only when the name is
        // shown.
        val draftDetailAddress = if (hasValidActivityCoordinates(locationLatitudeDelegate.value, locationLongitudeDelegate.value)) {
        detailAddressDelegate.value
    } else {
        ""
    }
        // The saved locations and the current selection are passed through so the sheet can mark
        // the chosen entry.
        val draftCommonLocations = commonLocationsDelegate.value
        val draftSelectedCommonLocationId = selectedCommonLocationIdDelegate.value
        // The time click sets pendingDraftEndTimePickDelegate to true and selects Start, while the
        // deadline click selects only Deadline. The map click and the add-or-map click launch the
        // same intent. Manage closes this sheet before calling onNavigate with the route
        // "common_locations_manage".
        DraftEditTimeLocationSheetContent(
        timeLabel = draftTimeSummary,
        deadlineLabel = draftDeadlineSummary,
        locationName = draftLocationName,
        detailAddress = draftDetailAddress,
        commonLocations = draftCommonLocations,
        selectedCommonLocationId = draftSelectedCommonLocationId,
        onTimeClick = {
        pendingDraftEndTimePickDelegate.value = true
        activeDateTimeFieldDelegate.value = ActivityDateTimeField.Start
    },
        onDeadlineClick = {
        activeDateTimeFieldDelegate.value = ActivityDateTimeField.Deadline
    },
        onMapClick = {
        mapPickerLauncher.launch(Intent(context, AmapPlacePickerActivity::class.java))
    },
        onSelectCommonLocation = { location ->
        applyCommonLocationSelection(
        selectedCommonLocationIdDelegate,
        backendLocationIdHintDelegate,
        locationNameDelegate,
        locationAddressDelegate,
        detailAddressDelegate,
        locationLatitudeDelegate,
        locationLongitudeDelegate,
        addressCategoryDraftDelegate,
        location,
        )
    },
        onAddOrMapPickerClick = {
        mapPickerLauncher.launch(Intent(context, AmapPlacePickerActivity::class.java))
    },
        onManageCommonLocations = {
        showDraftTimeLocationSheetDelegate.value = false
        onNavigate("common_locations_manage")
    },
        onCancel = {
        showDraftTimeLocationSheetDelegate.value = false
    },
        onDone = {
        showDraftTimeLocationSheetDelegate.value = false
    },
        )
    }
}
