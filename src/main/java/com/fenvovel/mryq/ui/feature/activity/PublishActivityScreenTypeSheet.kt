/*
 * Reads the tag list, the selected tag code and the custom flag, then hands them with two
 * callbacks to DraftEditTypeSheetContent. Picking an option turns off custom mode and empties the
 * custom text. It also stores the option's name in activityType and its code in tagId, then hides
 * the sheet. Dismissing only hides the sheet and leaves the earlier choice unchanged.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.fenvovel.mryq.api.interest.ActivityCategoryTag

/**
 * Bottom sheet content for picking the activity type while editing a draft.
 */
@Composable
internal fun ColumnScope.PublishActivityScreenTypeSheet(
    isCustomActivityType: MutableState<Boolean>,
    customActivityTypeText: MutableState<String>,
    activityType: MutableState<String>,
    tagId: MutableState<String>,
    tags: State<List<ActivityCategoryTag>>,
    showDraftTypeSheet: MutableState<Boolean>,
) {
    val typeOptions = tags.value
    // The current selection is identified by tag code, which is the same value onPickType writes
    // into tagId.
    val draftSelectedCode = tagId.value
    val draftIsCustom = isCustomActivityType.value
    // Picking a predefined tag clears any custom type and closes the sheet.
    val onPickType = remember(isCustomActivityType, customActivityTypeText, activityType, tagId) {
        { option: ActivityCategoryTag ->
            isCustomActivityType.value = false
            // Both custom fields are reset, so a picked tag never stays paired with custom mode or
            // leftover custom text.
            customActivityTypeText.value = ""
            activityType.value = option.name
            tagId.value = option.code
            showDraftTypeSheet.value = false
        }
    }
    // With no keys, this lambda is created once and closes over the showDraftTypeSheet holder from
    // first composition.
    val onDismiss = remember {
        { showDraftTypeSheet.value = false }
    }
    DraftEditTypeSheetContent(
        typeOptions = typeOptions,
        draftSelectedCode = draftSelectedCode,
        draftIsCustom = draftIsCustom,
        onPickType = onPickType,
        onDismiss = onDismiss,
    )
}
