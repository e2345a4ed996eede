/*
 * Shows the draft's registration settings in a sheet and writes the edits back to shared Compose
 * state holders. The labels are rebuilt on every recomposition from the fee and participant state.
 * Typing changes only the participants text. Confirm parses that text against the current maximum
 * and fee description, stores the results, and closes the sheet. Cancel only closes the sheet, so
 * the typed participants text stays in its holder.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Bottom sheet content for editing the draft's registration settings. */
internal class PublishActivityDraftRegistrationSheet(
    private val maxParticipantsDelegate: MutableState<Int>,
    private val feeDescriptionDelegate: MutableState<String>,
    private val feeStrDelegate: MutableState<String>,
    private val participantsCountDraftDelegate: MutableState<String>,
    private val showDraftRegistrationSheetDelegate: MutableState<Boolean>,
) {
    /**
     * Reading each holder's value here subscribes this composable, so any change to those holders
     * redraws the labels.
     */
    @Composable
    fun invoke(columnScope: ColumnScope) {
        val draftParticipantsCountValue = participantsCountDraftDelegate.value
        // The fee label combines both the fee string and the fee description.
        val draftRegistrationFeeLabel = formatDraftRegistrationPriceLabel(
        feeStr = feeStrDelegate.value,
        feeDescription = feeDescriptionDelegate.value,
        )
        val draftRegistrationRuleLabel = formatDraftRegistrationRuleLabel(feeDescriptionDelegate.value)
        // On confirm, the maximum and the fee string are always overwritten, but the fee
        // description is overwritten only when blank. After that the sheet is hidden.
        DraftEditRegistrationSheetContent(
        participantsCountValue = draftParticipantsCountValue,
        feeLabel = draftRegistrationFeeLabel,
        ruleLabel = draftRegistrationRuleLabel,
        onParticipantsCountChange = { next ->
        participantsCountDraftDelegate.value = next
    },
        onCancel = {
        showDraftRegistrationSheetDelegate.value = false
    },
        onConfirm = {
        val participantsDraft = parseDraftRegistrationEdits(
        participantsText = participantsCountDraftDelegate.value,
        fallbackMaxParticipants = maxParticipantsDelegate.value,
        existingFeeDescription = feeDescriptionDelegate.value,
        )
        maxParticipantsDelegate.value = participantsDraft.maxParticipants
        feeStrDelegate.value = participantsDraft.feeStr
        // Only fill in the fee description when the user has not written one.
        if (feeDescriptionDelegate.value.isBlank()) {
        // This value comes from parsing, which was given the existing description as input.
        feeDescriptionDelegate.value = participantsDraft.feeDescription
    }
        showDraftRegistrationSheetDelegate.value = false
    },
        )
    }
}
