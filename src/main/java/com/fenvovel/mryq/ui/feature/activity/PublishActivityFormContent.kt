/*
 * Renders the whole activity-publishing screen in Compose from state objects that the caller
 * creates and owns; nothing here keeps state of its own apart from a few remembered dialog values.
 * A call to invoke first emits the overlays, each gated by a boolean flag: the success and
 * location-required dialogs, the notes dialog, one date-time picker shared by three fields, and
 * several bottom sheets. It then shows a loading view, the AI draft review, or the manual form. In
 * the manual form, pressing and holding the voice button records audio, sends text and audio to
 * the view model for AI form filling, and writes the result back into the same shared states.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.interest.ActivityCategoryTag
import com.fenvovel.mryq.ui.components.DateTimePickerSheet
import com.fenvovel.mryq.ui.components.RuntimePermissionRequester
import com.fenvovel.mryq.ui.components.formatDateTimeValue
import com.fenvovel.mryq.ui.components.parseDateTimeValue
import com.fenvovel.mryq.ui.feature.publish.ReleaseProgramViewModel
import com.fenvovel.mryq.utils.formatActivityTextForDisplay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Every constructor parameter is a reference passed in by the caller, mostly MutableState,
 * SheetState, launchers and view models, so any write made here shows up wherever the caller or
 * another sheet reads the same state. The class keeps no fields of its own, so one instance can be
 * built and invoked as many times as needed. The order of invoke's blocks matters only where one
 * block reads a value another writes in the same frame, such as the picker fields below.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class PublishActivityFormContent(
    private val onReturnHome: () -> Unit,
    private val onViewActivityDetail: (String) -> Unit,
    private val showDraftReview: MutableState<Boolean>,
    /** 地图选点启动器。 */
    private val mapPickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val notes: MutableState<String>,
    private val startTime: MutableState<String>,
    private val endTime: MutableState<String>,
    private val deadlineTime: MutableState<String>,
    private val showParticipantsSheet: MutableState<Boolean>,
    private val participantsSheetState: SheetState,
    private val showTypeSheet: MutableState<Boolean>,
    private val isCustomActivityType: MutableState<Boolean>,
    private val customActivityTypeText: MutableState<String>,
    private val typeSheetState: SheetState,
    private val draftTypeSheetState: SheetState,
    private val draftContentSheetState: SheetState,
    private val selectedCommonLocationId: MutableState<String>,
    private val backendLocationIdHint: MutableState<String>,
    private val locationName: MutableState<String>,
    private val locationAddress: MutableState<String>,
    private val detailAddress: MutableState<String>,
    private val locationLatitude: MutableState<Double>,
    private val locationLongitude: MutableState<Double>,
    private val draftTimeLocationSheetState: SheetState,
    private val draftRegistrationSheetState: SheetState,
    private val viewModel: PublishActivityViewModel,
    private val showPublishSuccessDialog: MutableState<Boolean>,
    private val publishedActivityId: MutableState<String?>,
    private val showLocationRequiredDialog: MutableState<Boolean>,
    private val showDraftTimeLocationSheet: MutableState<Boolean>,
    private val showNotesDialog: MutableState<Boolean>,
    private val notesOptions: MutableState<List<String>>,
    private val notesSelected: MutableState<Set<String>>,
    private val notesOther: MutableState<String>,
    private val activeDateTimeField: MutableState<ActivityDateTimeField?>,
    private val pendingDraftEndTimePick: MutableState<Boolean>,
    private val participantsDraft: MutableState<Int>,
    private val participantsDraftText: MutableState<String>,
    private val maxParticipants: MutableState<Int>,
    private val customMaxParticipantsText: MutableState<String>,
    private val tags: State<List<ActivityCategoryTag>>,
    private val activityType: MutableState<String>,
    private val tagId: MutableState<String>,
    private val showDraftTypeSheet: MutableState<Boolean>,
    private val showDraftContentSheet: MutableState<Boolean>,
    private val selectedMediaType: MutableState<ActivityMediaType>,
    private val videoViewModel: ReleaseProgramViewModel,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val images: MutableState<List<String>>,
    private val aiTemplateImageUrls: MutableState<List<String>>,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val contentTitleDraft: MutableState<String>,
    private val contentDescriptionDraft: MutableState<String>,
    private val mediaEpoch: MutableState<Int>,
    private val commonLocations: MutableState<List<ActivityCommonLocation>>,
    private val addressCategoryDraft: MutableState<String>,
    private val onNavigate: (String) -> Unit,
    private val showDraftRegistrationSheet: MutableState<Boolean>,
    private val feeDescription: MutableState<String>,
    private val feeStr: MutableState<String>,
    private val participantsCountDraft: MutableState<String>,
    private val aiDraftFilled: MutableState<Boolean>,
    private val isResolvingAiVenue: MutableState<Boolean>,
    private val activityFlowSteps: List<DraftFlowStep>,
    private val registrationRequirements: MutableState<String>,
    private val showProcessEditor: MutableState<Boolean>,
    private val voiceInput: MutableState<String>,
    private val permissionRequester: RuntimePermissionRequester,
    private val voiceRecorder: AsrVoiceRecorder,
    private val coroutineScope: CoroutineScope,
    private val processDescription: MutableState<String>,
    private val processDescriptionEdited: MutableState<Boolean>,
    private val participantsInfo: MutableState<String>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val isRecognizingVoice: MutableState<Boolean>,
    private val registrationRequirementOptions: MutableState<List<String>>,
    private val descriptionOptions: MutableState<List<String>>,
    private val feeDescriptionOptions: MutableState<List<String>>,
) {
    // The operator lets the caller write content(innerPadding) as if this were a composable
    // function. innerPadding is applied only to the main Box at the end; the dialogs and
    // ModalBottomSheets above it are composed without it. Each overlay block reads its own flag,
    // so several can be composed in the same pass if more than one flag is true.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
            // All three callbacks clear showPublishSuccessDialog before navigating. Without that,
            // the dialog would be composed again if this content stays in composition after the
            // navigation call returns.
            if (showPublishSuccessDialog.value) {
                ActivityPublishSuccessDialog(
                    onDismiss = {
                        showPublishSuccessDialog.value = false
                        onReturnHome()
                    },
                    onView = {
                        showPublishSuccessDialog.value = false
                        val id = publishedActivityId.value
                        if (!id.isNullOrBlank()) {
                            // This path runs only when publishedActivityId holds non-blank text.
                            // For example, null or "  " is treated as missing and falls through to
                            // onReturnHome instead.
                            onViewActivityDetail(id)
                        } else {
                            // With no usable id, "view" does the same as dismiss and back, so the
                            // user still leaves the form.
                            onReturnHome()
                        }
                    },
                    onBack = {
                        showPublishSuccessDialog.value = false
                        onReturnHome()
                    }
                )
            }
            // Dismiss only hides the dialog. Confirm hands the map launcher and three flags to
            // openActivityLocationEditor, which decides which of them to change before or after
            // opening the location editor.
            if (showLocationRequiredDialog.value) {
                ActivityLocationRequiredDialog(
                    onDismiss = {
                        showLocationRequiredDialog.value = false
                    },
                    onConfirm = {
                        openActivityLocationEditor(
                            launcher = mapPickerLauncher,
                            context = context,
                            showLocationRequiredDialog = showLocationRequiredDialog,
                            showDraftReview = showDraftReview,
                            showDraftTimeLocationSheet = showDraftTimeLocationSheet,
                        )
                    }
                )
            }
            // Keyed on the flag, so the effect reruns on each open and close but acts only on
            // opening. It rebuilds the dialog's selection from the saved notes text, so ticks left
            // over from a cancelled session are discarded. The effect runs after the composition
            // that first shows the dialog, so that first frame still uses whatever notesSelected
            // and notesOther held before.
            LaunchedEffect(showNotesDialog.value) {
                if (showNotesDialog.value) {
                    // The saved notes text is matched against the current option list. The result
                    // is destructured into the set of matched options and the leftover free text
                    // that fills the "other" box.
                    val (selected, other) = splitActivityFieldToSelectedAndOther(notes.value, notesOptions.value)
                    notesSelected.value = selected
                    notesOther.value = other
                }
            }
            if (showNotesDialog.value) {
                // The dialog works only on notesSelected and notesOther. The saved notes value
                // changes only in onConfirm, so dismissing leaves it untouched.
                MultiSelectOptionsDialog(
                    title = "注意事项",
                    placeholder = "请填写注意事项",
                    options = notesOptions.value,
                    selected = notesSelected.value,
                    otherText = notesOther.value,
                    onToggle = { value ->
                        notesSelected.value = if (notesSelected.value.contains(value)) {
                            // A new set is assigned rather than mutating the old one, so the
                            // MutableState sees a different value and the dialog recomposes with
                            // the tick toggled.
                            notesSelected.value - value
                        } else {
                            notesSelected.value + value
                        }
                    },
                    onOtherTextChange = { notesOther.value = it },
                    onClear = {
                        notesSelected.value = emptySet()
                        notesOther.value = ""
                    },
                    onConfirm = {
                        val chosen = notesOptions.value
                            .filter { notesSelected.value.contains(it) }
                            .toMutableList()
                        val other = notesOther.value.trim()
                        if (other.isNotBlank()) {
                            // The free text always goes last, after the options, which follow
                            // option-list order rather than tap order. For example, options [A, B,
                            // C], selection {C, A} and other text " x " are saved as "A\nC\nx". An
                            // all-blank other text adds nothing, and with nothing ticked the notes
                            // become "".
                            chosen.add(other)
                        }
                        notes.value = chosen.joinToString("\n")
                        showNotesDialog.value = false
                    },
                    onDismiss = {
                        showNotesDialog.value = false
                    }
                )
            }
            // Remembered with no keys, so it is computed once while this call site stays in
            // composition and is not refreshed afterwards. The Start, End and Deadline minimums
            // all use this same value.
            val todayStartCalendar = remember { activityTodayStartCalendar() }
            // This is read once into a local so that the title, initial value and visibility below
            // all use the same field during this composition.
            val currentDateTimeField = activeDateTimeField.value
            // 结束时间不早于开始日期当天，其余字段不早于今天
            val activeDateTimePickerMinCalendar = remember(currentDateTimeField, startTime.value) {
                // Keyed on the active field and startTime, so a new start time re-derives the End
                // minimum even while the picker stays open. Inside the block it reads
                // activeDateTimeField.value, which matches currentDateTimeField when the block
                // runs during composition.
                when (activeDateTimeField.value) {
                    ActivityDateTimeField.Start -> todayStartCalendar
                    ActivityDateTimeField.End -> {
                        // If the start text is blank or fails to parse, startDay is null and the
                        // End picker falls back to today. Otherwise the start value is turned into
                        // a day calendar by activityDateStartOfDay.
                        val startDay = parseDateTimeValue(startTime.value)?.let { activityDateStartOfDay(it) }
                        // after() is strict, so a start on today or on an earlier day gives
                        // today's minimum, and only a later start day raises it. For example, with
                        // start on the day after today, End cannot be picked before that day. With
                        // a start left over from yesterday, End may still be any time from today
                        // on.
                        if (startDay != null && startDay.after(todayStartCalendar)) startDay else todayStartCalendar
                    }
                    ActivityDateTimeField.Deadline -> todayStartCalendar
                    // With no active field the picker is hidden, and its minimum is null as well.
                    null -> null
                }
            }
            // The empty title for null is never visible, because visible is false whenever the
            // field is null.
            val activeDateTimePickerSheetTitle = when (currentDateTimeField) {
                ActivityDateTimeField.Start -> "开始时间"
                ActivityDateTimeField.End -> "结束时间"
                ActivityDateTimeField.Deadline -> "选择报名截止时间"
                null -> ""
            }
            // The picker opens on the field's current text. A blank value is passed on as it is,
            // and how DateTimePickerSheet treats that is its own concern.
            val activeDateTimePickerSelectedValue = when (currentDateTimeField) {
                ActivityDateTimeField.Start -> startTime.value
                ActivityDateTimeField.End -> endTime.value
                ActivityDateTimeField.Deadline -> deadlineTime.value
                null -> null
            }
            // One picker serves all three fields. Opening it means setting activeDateTimeField,
            // and closing it means setting that field back to null. Dismissing also clears
            // pendingDraftEndTimePick, so a cancelled start pick does not chain into an end pick
            // later.
            DateTimePickerSheet(
                visible = currentDateTimeField != null,
                title = activeDateTimePickerSheetTitle,
                initialValue = activeDateTimePickerSelectedValue,
                minCalendar = activeDateTimePickerMinCalendar,
                onDismiss = {
                    pendingDraftEndTimePick.value = false
                    activeDateTimeField.value = null
                },
                onConfirm = { value ->
                    var keepPickerOpen = false
                    when (activeDateTimeField.value) {
                        // Confirming a start time can fill in other fields as well. The `when`
                        // below takes only its first matching branch, and the deadline step after
                        // it runs in every case.
                        ActivityDateTimeField.Start -> {
                            startTime.value = value
                            when {
                                // Set by the draft time/location sheet. Switching the active field
                                // to End with keepPickerOpen true makes the same sheet recompose
                                // as the end picker. Its title, initial value and minimum day now
                                // come from the start value just saved, because startTime was
                                // assigned above. No default end is computed on this path.
                                pendingDraftEndTimePick.value -> {
                                    // 先选开始时间后，继续选择结束时间
                                    pendingDraftEndTimePick.value = false
                                    activeDateTimeField.value = ActivityDateTimeField.End
                                    keepPickerOpen = true
                                }
                                // Only when no end exists yet, the end defaults to two hours after
                                // the chosen start. For example, a start at 19:30 gives 21:30, and
                                // a start at 23:00 gives 01:00 on the next day, because
                                // Calendar.add rolls the date. An end that already exists is left
                                // unchanged.
                                endTime.value.isBlank() -> {
                                    val startCal = parseDateTimeValue(value)
                                    // If the chosen value cannot be parsed, startCal is null, and
                                    // orEmpty leaves endTime as "" rather than the text "null".
                                    val defaultEnd = startCal?.apply { add(Calendar.HOUR_OF_DAY, 2) }
                                    endTime.value = defaultEnd?.let { formatDateTimeValue(it) }.orEmpty()
                                }
                            }
                            // The deadline falls back to the start time only when it is blank.
                            // This runs on every start confirmation, including the one that chains
                            // into the end picker.
                            if (deadlineTime.value.isBlank()) {
                                deadlineTime.value = value
                            }
                        }
                        // The picker's minCalendar limits End to the start day or later. The time
                        // of day on that day is not checked here.
                        ActivityDateTimeField.End -> {
                            endTime.value = value
                        }
                        // The deadline is stored as picked. Only its minimum day, today, is
                        // enforced by the picker.
                        ActivityDateTimeField.Deadline -> {
                            deadlineTime.value = value
                        }
                        // Nothing is stored when no field is active. The picker still closes
                        // below, because keepPickerOpen stays false.
                        null -> Unit
                    }
                    if (!keepPickerOpen) {
                        // The picker closes on every confirmation except the one that chains from
                        // start to end.
                        activeDateTimeField.value = null
                    }
                }
            )
            // 参与者数量选择面板
            if (showParticipantsSheet.value) {
                // This accent is local to the participants sheet. The manual form below defines
                // its own accentColor.
                val accentColor = Color(0xFFFF8800)
                // These presets decide both the grid of choices and when the "其他" row shows the
                // current value as a custom count.
                val counts = listOf(10, 20, 30, 50, 100)
                // The sheet edits maxParticipants directly: a preset tap or a valid custom number
                // is committed at once. Dismissing changes nothing, apart from any digits already
                // typed in participantsDraftText.
                ModalBottomSheet(
                    onDismissRequest = { showParticipantsSheet.value = false },
                    sheetState = participantsSheetState,
                    containerColor = Color.White
                ) {
                    // Padding is given as start, top, end, bottom.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(22.dp, 12.dp, 16.dp, 18.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                            // The header sits inside the spaced column, so it gets the same 14.dp
                            // gap as the preset rows.
                            Text(text = "参与者数量", color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            // chunked(3) turns the five presets into the rows [10, 20, 30] and
                            // [50, 100].
                            counts.chunked(3).forEach { line ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                                ) {
                                    // Each preset takes an equal share of the row width through
                                    // weight(1f).
                                    line.forEach { count ->
                                        Row(
                                            modifier = Modifier.weight(1f).height(38.dp).clickable {
                                                // A preset tap commits straight to maxParticipants,
                                                // clears customMaxParticipantsText and closes the
                                                // sheet. participantsDraft and participantsDraftText
                                                // are not touched.
                                                maxParticipants.value = count
                                                customMaxParticipantsText.value = ""
                                                showParticipantsSheet.value = false
                                            },
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // The tick follows the saved maxParticipants, not the
                                            // text being typed below, so typing a number does not
                                            // move the tick until it is confirmed.
                                            val isSelected = maxParticipants.value == count
                                            Box(
                                                modifier = Modifier.size(18.dp)
                                                    .background(if (isSelected) accentColor else Color.White, RoundedCornerShape(4.dp))
                                                    .border(1.dp, accentColor, RoundedCornerShape(4.dp)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // The white icon appears only on a filled box. An
                                                // unselected box shows the accent border alone.
                                                if (isSelected) {
                                                    Icon(painter = painterResource(R.drawable.kuang), contentDescription = null, modifier = Modifier.size(11.dp), tint = Color.White)
                                                }
                                            }
                                            Spacer(Modifier.width(9.dp))
                                            Text(text = count.toString(), color = if (isSelected) accentColor else Color(0xFF333333), fontSize = 14.sp)
                                        }
                                    }
                                    // This pads short rows with empty weighted cells. The second
                                    // row gets 3 - 2 = 1 spacer, so 50 and 100 keep the same width
                                    // as the cells in the first row.
                                    repeat(3 - line.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                            // This row only displays state and has no click handler. Custom counts
                            // are entered in the text field below it.
                            Row(modifier = Modifier.padding(top = 30.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The tick shows for any positive count that is not a preset. For
                                // example, 35 shows a ticked box labelled "其他 35", while 0 or 20
                                // shows the plain "其他".
                                if (maxParticipants.value !in counts && maxParticipants.value > 0) {
                                    Box(
                                        modifier = Modifier.size(18.dp)
                                            .background(accentColor, RoundedCornerShape(4.dp))
                                            .border(1.dp, accentColor, RoundedCornerShape(4.dp)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(painter = painterResource(R.drawable.kuang), contentDescription = null, modifier = Modifier.size(11.dp), tint = Color.White)
                                    }
                                    Spacer(Modifier.width(9.dp))
                                }
                                // This uses the same test as the tick above, so the label and tick
                                // always appear together.
                                val otherLabel = if (maxParticipants.value !in counts && maxParticipants.value > 0) {
                                    "其他 ${maxParticipants.value}"
                                } else "其他"
                                Text(text = otherLabel, color = Color(0xFF333333), fontSize = 14.sp)
                            }

                            // Non-digit characters are removed on every change, so "1a2" is stored
                            // as "12" and a minus sign never gets in. Leading zeros are kept, so
                            // "007" stays as typed until it is parsed on confirm.
                            OutlinedTextField(
                                value = participantsDraftText.value,
                                onValueChange = { raw ->
                                    val digits = raw.filter { it.isDigit() }
                                    participantsDraftText.value = digits
                                },
                                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                                label = { Text("请输入自定义人数") },
                                singleLine = true,
                                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                                    keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
                                    imeAction = androidx.compose.ui.text.input.ImeAction.Done
                                ),
                                shape = RoundedCornerShape(8.dp),
                                colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = accentColor,
                                    cursorColor = accentColor
                                )
                            )
                            // Blank text just closes the sheet and leaves maxParticipants as it
                            // was. Text that parses to a positive Int is saved to
                            // participantsDraft and maxParticipants and the sheet closes.
                            Button(
                                onClick = {
                                    val raw = participantsDraftText.value.trim()
                                    if (raw.isNotBlank()) {
                                        // toIntOrNull returns null for digit strings too large for
                                        // an Int, such as "99999999999". Together with "0", those
                                        // cases return early, so the sheet stays open with no
                                        // message and nothing saved.
                                        val num = raw.toIntOrNull()
                                        if (num == null || num <= 0) {
                                            return@Button
                                        }
                                        // After a valid number is stored, the preset grid and the
                                        // "其他" row recompose from maxParticipants. For example, a
                                        // confirmed 35 shows as "其他 35".
                                        participantsDraft.value = num
                                        maxParticipants.value = num
                                        customMaxParticipantsText.value = ""
                                    }
                                    showParticipantsSheet.value = false
                                },
                                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(44.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = accentColor),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                // The label is fixed; the button's behaviour comes entirely from
                                // onClick above.
                                Text("确定", color = Color.White, fontSize = 15.sp)
                            }
                    }
                }
            }
            // Picking a tag commits at once and closes the sheet. The custom text field commits
            // only through its confirm button. Dismissing leaves every saved value as it was.
            if (showTypeSheet.value) {
                // Keyed on the flag, so each time the sheet opens the field starts from the saved
                // custom text when a custom type is active, and from "" otherwise.
                var customTypeInput by remember(showTypeSheet.value) {
                    mutableStateOf(if (isCustomActivityType.value) customActivityTypeText.value else "")
                }
                // On opening, the effect assigns the same starting value again after the first
                // frame, so the field shows the saved custom text if a custom type is active.
                LaunchedEffect(showTypeSheet.value) {
                    if (showTypeSheet.value) {
                        customTypeInput = if (isCustomActivityType.value) customActivityTypeText.value else ""
                    }
                }
                ModalBottomSheet(
                    onDismissRequest = { showTypeSheet.value = false },
                    sheetState = typeSheetState,
                    containerColor = Color.White
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Tags are listed in the order the tags state provides. The highlight at a
                        // row needs both a non-custom selection and an exact tagId match.
                        tags.value.forEach { tag ->
                            val isSelected = !isCustomActivityType.value && tagId.value == tag.tagId
                            // A tag with a blank name is shown and stored by its id, so the list
                            // never contains an empty row label.
                            Text(
                                text = tag.tagName.ifBlank { tag.tagId },
                                color = if (isSelected) Color(0xFFFF9B42) else Color(0xFF333333),
                                fontSize = 16.sp,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // The display name and the id are saved together. Custom mode
                                    // is switched off and its text cleared, so the tag is
                                    // unambiguously the current choice.
                                    activityType.value = tag.tagName.ifBlank { tag.tagId }
                                    tagId.value = tag.tagId
                                    isCustomActivityType.value = false
                                    customActivityTypeText.value = ""
                                    showTypeSheet.value = false
                                }.padding(vertical = 10.dp)
                            )
                        }
                        // CR and LF are removed on every change, so pasted multi-line text becomes
                        // one line. For example, "a\r\nb" becomes "ab".
                        BasicTextField(
                            value = customTypeInput,
                            onValueChange = { customTypeInput = it.replace("\n", "").replace("\r", "") },
                            modifier = Modifier.fillMaxWidth().height(48.dp).border(1.dp, Color(0xFFFF9B42), RoundedCornerShape(4.dp)).padding(horizontal = 10.dp, vertical = 14.dp),
                            textStyle = TextStyle(color = Color(0xFF333333), fontSize = 16.sp),
                            singleLine = true,
                            decorationBox = { inner ->
                                if (customTypeInput.isBlank()) {
                                    // The hint is drawn under the inner field only while the input
                                    // is blank or whitespace, so typing spaces alone still shows
                                    // it.
                                    Text("请输入活动类型", color = Color(0xFF999999), fontSize = 16.sp)
                                }
                                inner()
                            }
                        )
                        // Blank or all-space input shows a toast and keeps the sheet open.
                        // Otherwise the trimmed text is saved and isCustomActivityType is set,
                        // which removes the highlight from every tag row. activityType and tagId
                        // keep their previous values.
                        Button(
                            onClick = {
                                val customName = customTypeInput.trim()
                                if (customName.isBlank()) {
                                    // The toast reuses the placeholder wording, and the early
                                    // return skips all state changes.
                                    Toast.makeText(context, "请输入活动类型", Toast.LENGTH_SHORT).show()
                                    return@Button
                                }
                                customActivityTypeText.value = customName
                                isCustomActivityType.value = true
                                showTypeSheet.value = false
                                Toast.makeText(context, "已选择类型：$customName", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9B42)),
                            shape = RoundedCornerShape(8.dp)
                        ) { Text("确定", color = Color.White, fontSize = 16.sp) }
                    }
                }
            }
            // This is the type editor opened from the draft review. It works on the same type
            // states as the manual sheet above, and its own flag is passed in as well.
            if (showDraftTypeSheet.value) {
                ModalBottomSheet(
                    onDismissRequest = { showDraftTypeSheet.value = false },
                    sheetState = draftTypeSheetState,
                    containerColor = Color.White
                ) {
                    // The arguments are positional, so their order must match
                    // PublishActivityScreenTypeSheet's parameter list.
                    PublishActivityScreenTypeSheet(isCustomActivityType, customActivityTypeText, activityType, tagId, tags, showDraftTypeSheet)
                }
            }
            // The content sheet receives contentTitleDraft and contentDescriptionDraft.
            // onEditContent in the review fills them from the saved title and formatted
            // description just before this flag turns on.
            if (showDraftContentSheet.value) {
                ModalBottomSheet(
                    onDismissRequest = { showDraftContentSheet.value = false },
                    sheetState = draftContentSheetState,
                    containerColor = Color.White
                ) {
                    // The arguments are positional and must follow
                    // PublishActivityScreenContentSheet's parameter order. mediaEpoch and the
                    // image lists are shared with the image picker used elsewhere on this screen.
                    PublishActivityScreenContentSheet(
                        selectedMediaType, videoViewModel, imagePickerLauncher, images, aiTemplateImageUrls, title, description,
                        contentTitleDraft, contentDescriptionDraft, mediaEpoch, showDraftContentSheet,
                    )
                }
            }
            // While the sheet is open, it writes straight into the shared location, time and
            // picker states. Its date rows reuse the one picker above through activeDateTimeField
            // and pendingDraftEndTimePick.
            if (showDraftTimeLocationSheet.value) {
                // Each time the sheet opens, addressCategoryDraft is reset to the tagName of the
                // common location whose tagId or id equals the selected id. When nothing matches,
                // it becomes "".
                LaunchedEffect(showDraftTimeLocationSheet.value) {
                    if (showDraftTimeLocationSheet.value) {
                        val selectedId = selectedCommonLocationId.value
                        addressCategoryDraft.value = commonLocations.value
                            .firstOrNull { location -> location.tagId == selectedId || location.id == selectedId }
                            ?.tagName.orEmpty()
                    }
                }
                // dragHandle = null removes Material's default handle from the top of the sheet.
                ModalBottomSheet(
                    onDismissRequest = { showDraftTimeLocationSheet.value = false },
                    sheetState = draftTimeLocationSheetState,
                    containerColor = Color.White,
                    dragHandle = null
                ) {
                    // A new PublishActivityDraftTimeLocationSheet is built on each recomposition
                    // and invoked with this sheet's ColumnScope receiver. Its arguments are
                    // positional, so their order must match its constructor.
                    PublishActivityDraftTimeLocationSheet(
                        mapPickerLauncher, context, selectedCommonLocationId, backendLocationIdHint, locationName, locationAddress,
                        detailAddress, locationLatitude, locationLongitude, onNavigate, startTime, endTime, deadlineTime, commonLocations,
                        pendingDraftEndTimePick, activeDateTimeField, addressCategoryDraft, showDraftTimeLocationSheet,
                    ).invoke(this)
                }
            }
            // onEditRegistration in the review fills participantsCountDraft before setting this
            // flag, so the sheet opens on the current count.
            if (showDraftRegistrationSheet.value) {
                ModalBottomSheet(
                    onDismissRequest = { showDraftRegistrationSheet.value = false },
                    sheetState = draftRegistrationSheetState,
                    containerColor = Color.White,
                    dragHandle = null
                ) {
                    // The sheet receives maxParticipants and both fee states directly, so whatever
                    // it saves is what buildDraftRegistrationSummary shows next.
                    PublishActivityDraftRegistrationSheet(
                        maxParticipants, feeDescription, feeStr, participantsCountDraft, showDraftRegistrationSheet,
                    ).invoke(this)
                }
            }
            // The loading view replaces the review while the AI draft is not yet filled, the view
            // model reports AI loading, or a venue is still being resolved. For example, review on
            // with aiDraftFilled true and both loaders idle shows the review. The manual form,
            // with review off, never shows this loader.
            val draftReviewLoadingVisible = showDraftReview.value &&
                (!aiDraftFilled.value || viewModel.isAiLoading || isResolvingAiVenue.value)
            // innerPadding and the grey background apply to whichever of the loader, the review or
            // the form is showing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(Color(0xFFF7F7F7))
            ) {
                // The loader replaces the scroll column entirely, so the column and any state it
                // remembers leave composition while it shows.
                if (draftReviewLoadingVisible) {
                    PublishActivityDraftReviewLoading(modifier = Modifier.fillMaxSize())
                } else Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // Review mode shows a read-only summary built from the shared states. Its edit
                    // actions only open the sheets and editors above.
                    if (showDraftReview.value) {
                        // The helper receives the state objects themselves, not their values, and
                        // returns either the chosen type's label or the placeholder "请选择活动类型".
                        val typeName = resolveActivityTypeDisplayLabel(isCustomActivityType, customActivityTypeText, activityType, tagId, tags)
                        // Location labels appear only when hasValidActivityCoordinates accepts the
                        // current latitude and longitude. Otherwise both labels are "", even if a
                        // name or address has been typed.
                        val (reviewLocationTitle, reviewLocationSubtitle) = if (hasValidActivityCoordinates(locationLatitude.value, locationLongitude.value)) buildDraftReviewLocationLabels(locationName.value, locationAddress.value, detailAddress.value) else "" to ""
                        // The placeholder type text is turned into "" so the review does not show
                        // it as a real type. The description is formatted with the same helper the
                        // manual form uses.
                        PublishActivityDraftReviewContent(
                            activityTypeLabel = typeName.takeIf { it != "请选择活动类型" }.orEmpty(),
                            title = title.value,
                            description = formatActivityTextForDisplay(description.value),
                            images = images.value,
                            imageOrigins = aiTemplateImageUrls.value.toSet(),
                            onAddImage = {
                                selectedMediaType.value = ActivityMediaType.Image
                                imagePickerLauncher.launch("image/*")
                            },
                            timeRangeLabel = formatDraftReviewTimeRange(startTime.value, endTime.value),
                            deadlineLabel = formatDraftReviewDeadline(deadlineTime.value),
                            locationMainLabel = reviewLocationTitle,
                            locationDetailLabel = reviewLocationSubtitle,
                            flowSteps = activityFlowSteps,
                            registrationSummary = buildDraftRegistrationSummary(
                                maxParticipants = maxParticipants.value,
                                feeStr = feeStr.value,
                                feeDescription = feeDescription.value,
                                registrationRequirements = registrationRequirements.value
                            ),
                            notes = notes.value,
                            onEditType = { showDraftTypeSheet.value = true },
                            onEditContent = {
                                contentTitleDraft.value = title.value
                                contentDescriptionDraft.value = formatActivityTextForDisplay(description.value)
                                showDraftContentSheet.value = true
                            },
                            onEditTimeLocation = { showDraftTimeLocationSheet.value = true },
                            onEditFlow = {
                                showProcessEditor.value = true
                            },
                            onEditRegistration = {
                                participantsCountDraft.value = maxParticipants.value.takeIf { it > 0 }?.toString().orEmpty()
                                showDraftRegistrationSheet.value = true
                            }
                        )
                    } else {
                        // The manual form, shown when review mode is off, has a voice-input card
                        // at the top and the editable cards below it.
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp, 12.dp)
                                .background(Color.White, RoundedCornerShape(8.dp))
                                .border(1.dp, Color(0xFFFFE0B2), RoundedCornerShape(8.dp))
                                .padding(12.dp)
                        ) {
                                // This is free text that is sent to the AI together with the
                                // recording. It is never cleared here after a voice submission.
                                BasicTextField(
                                    value = voiceInput.value,
                                    onValueChange = { voiceInput.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    textStyle = TextStyle(color = Color(0xFF000000), fontSize = 14.sp, lineHeight = 20.sp),
                                    decorationBox = { innerTextField -> innerTextField() }
                                )
                                // The row holds a single full-width voice button.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // 按住说话语音按钮（长按启动 ASR，松手发送）
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth().height(40.dp)
                                            .background(
                                                if (isRecordingVoice.value) Color(0xFFC8E6C9) else Color(0xFFF1F8E9),
                                                RoundedCornerShape(8.dp)
                                            )
                                            .border(1.dp, Color(0xFFAED581), RoundedCornerShape(8.dp))
                                            .pointerInput(Unit) {
                                                // onPress starts a 200 ms timer on the outer
                                                // coroutineScope. tryAwaitRelease then suspends
                                                // until the finger lifts or the gesture is
                                                // cancelled. A tap shorter than 200 ms cancels the
                                                // timer before it fires, so no permission request or
                                                // recording happens.
                                                detectTapGestures(
                                                    onPress = {
                                                        // 按住超过 200 毫秒才进入按住说话录音模式
                                                        val holdJob = coroutineScope.launch {
                                                            // delay is cancellable, so holdJob.cancel() after an
                                                            // early release stops the timer right here.
                                                            kotlinx.coroutines.delay(200L)
                                                            // 长按命中后再申请麦克风权限
                                                            permissionRequester.ensureMicrophonePermission {
                                                                // These flags are set only once the permission
                                                                // callback runs. The button label then switches to
                                                                // "松开结束".
                                                                isRecordingVoice.value = true
                                                                isRecognizingVoice.value = false
                                                                // 启动录音
                                                                voiceRecorder.start(coroutineScope) {
                                                                    // The recorder's callback receives the recorded
                                                                    // audio, which is used below as audioBase64. The
                                                                    // button label moves from recording to "转文字中...".
                                                                    isRecordingVoice.value = false
                                                                    isRecognizingVoice.value = true
                                                                    // 融合文字与语音请求 AI 填表
                                                                    val fusionRequest = buildAiTextVoiceFusionRequest(
                                                                        textInput = voiceInput.value,
                                                                        audioBase64 = it,
                                                                        activityType = resolveActivityTypeDisplayLabel(isCustomActivityType, customActivityTypeText, activityType, tagId, tags).takeIf { type -> type != "请选择活动类型" }
                                                                            ?: defaultActivityTypeText,
                                                                        locationName = selectedCommonLocationId.value.takeIf { locationId -> locationId.isNotBlank() }?.let { locationId ->
                                                                            commonLocations.value.firstOrNull { location -> location.tagId == locationId || location.id == locationId }?.tagName
                                                                        } ?: locationName.value.trim()
                                                                    )
                                                                    // The fusion request above sends the typed text, the
                                                                    // audio, and the type label, with
                                                                    // defaultActivityTypeText used when only the
                                                                    // placeholder is selected. For the location name it
                                                                    // uses the tagName of the matching common location
                                                                    // when one is selected; with no match it uses the
                                                                    // trimmed typed venue name. The type list sent here
                                                                    // is the same label list shown in the type sheet.
                                                                    viewModel.aiAutoFillFromTextVoice(
                                                                        request = fusionRequest,
                                                                        defaultActivityType = defaultActivityTypeText,
                                                                        activityTypeList = tags.value.map { tag -> tag.tagName.ifBlank { tag.tagId } },
                                                                        registrationRequirementOptions = emptyList(),
                                                                        descriptionOptions = emptyList(),
                                                                        feeDescriptionOptions = emptyList(),
                                                                        defaultDurationHours = activityDefaultDurationHours()
                                                                    ) { data, errorMessage ->
                                                                        isRecognizingVoice.value = false
                                                                        // The callback clears the recognizing flag before
                                                                        // anything else, so the spinner stops even on
                                                                        // failure. A null result shows the given error
                                                                        // message, or a default one, and leaves every form
                                                                        // state untouched, including aiDraftFilled.
                                                                        if (data == null) {
                                                                            Toast.makeText(context, errorMessage ?: "AI 语音录入失败", Toast.LENGTH_SHORT).show()
                                                                            return@aiAutoFillFromTextVoice
                                                                        }
                                                                        // A non-blank summary is merged into both the
                                                                        // description and the process description, with the
                                                                        // trimmed title passed to
                                                                        // appendActivityTextSemantically. A blank summary
                                                                        // leaves both texts as they were.
                                                                        data.text.takeIf { summary -> summary.isNotBlank() }?.let { summary ->
                                                                            description.value = appendActivityTextSemantically(existingText = description.value, newInfoText = summary, confirmedTitle = title.value.trim())
                                                                            // processDescription gets the same merge. It starts
                                                                            // from its own previous text, so it can differ from
                                                                            // the description.
                                                                            processDescription.value = appendActivityTextSemantically(existingText = processDescription.value, newInfoText = summary, confirmedTitle = title.value.trim())
                                                                            // The edited flag is set only when a summary was
                                                                            // merged. After this, aiDraftFilled is set, and
                                                                            // location lookup uses the AI location, falling back
                                                                            // to the typed venue and then the summary. A
                                                                            // resolved venue clears backendLocationIdHint and
                                                                            // overwrites the selected id, name, address, detail
                                                                            // and coordinates together.
                                                                            processDescriptionEdited.value = true
                                                                        }

                                                                        // 标记 AI 草稿已填充
                                                                        aiDraftFilled.value = true
                                                                        // 根据 AI 结果解析地点
                                                                        applyLocationFromAiText(
                                                                            aiLocation = data.location,
                                                                            fallbackText = locationName.value.ifBlank {
                                                                                // 也允许根据 summary 补充搜索
                                                                                data.text.takeIf { txt -> txt.isNotBlank() } ?: ""
                                                                            },
                                                                            mapPickerInput = "${title.value}\n${description.value}\n${data.text}\n${notes.value}",
                                                                            defaultLatitude = activityDefaultLatitude,
                                                                            defaultLongitude = activityDefaultLongitude,
                                                                            context = context,
                                                                            applyResolvedLocation = { resolved ->
                                                                                backendLocationIdHint.value = ""
                                                                                selectedCommonLocationId.value = resolved.commonLocationId.orEmpty()
                                                                                locationName.value = resolved.venue
                                                                                locationAddress.value = resolved.address
                                                                                detailAddress.value = resolved.addressDetail
                                                                                locationLatitude.value = resolved.latitude
                                                                                locationLongitude.value = resolved.longitude
                                                                            },
                                                                            onFallbackFailure = { hint -> Toast.makeText(context, hint, Toast.LENGTH_SHORT).show() },
                                                                            onAiLocationResolved = { resolved -> selectedCommonLocationId.value = resolved.commonLocationId.orEmpty() }
                                                                        )
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        tryAwaitRelease()
                                                        holdJob.cancel() // 短按时不进入录音
                                                        if (isRecordingVoice.value) {
                                                            // On release, if recording had started, the flag is
                                                            // cleared before stop is called, so the label leaves
                                                            // "松开结束" at once. A release before the permission
                                                            // callback ran skips this, and only holdJob is
                                                            // cancelled.
                                                            isRecordingVoice.value = false
                                                            voiceRecorder.stop { }
                                                        }
                                                    }
                                                )
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The first true condition wins: recognizing, then AI
                                        // loading, then recording, then the idle label. For
                                        // example, while the view model is loading after
                                        // recognition, the button shows "智能填表中...".
                                        val btnText = when {
                                            isRecognizingVoice.value -> "转文字中..."
                                            viewModel.isAiLoading -> "智能填表中..."
                                            isRecordingVoice.value -> "松开结束"
                                            else -> "一键语音发布"
                                        }
                                        // The same green is used for the icon, the spinner and the
                                        // label.
                                        val btnColor = Color(0xFF4CAF50)
                                        Row(
                                            modifier = Modifier.fillMaxSize(),
                                            horizontalArrangement = Arrangement.Center,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // The spinner replaces the microphone icon while
                                            // speech is being recognized or the AI request is
                                            // running, but not while recording.
                                            if (viewModel.isAiLoading || isRecognizingVoice.value) {
                                                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = btnColor, strokeWidth = 2.dp)
                                            } else {
                                                Icon(painter = painterResource(R.drawable.yuyin), contentDescription = null, modifier = Modifier.size(18.dp), tint = btnColor)
                                            }
                                            Spacer(Modifier.width(4.dp))
                                            Text(btnText, color = btnColor, fontSize = 14.sp)
                                        }
                                    }
                                }
                        }
                        // This separates the voice card from the cards below.
                        Spacer(Modifier.height(16.dp))

                        // This local wrapper only forwards to
                        // splitActivityFieldToSelectedAndOther, so the three effects below can
                        // share one short call.
                        fun splitToSelectedAndOther(value: String, options: List<String>): Pair<Set<String>, String> =
                            splitActivityFieldToSelectedAndOther(value, options)

                        // These dialog states are remembered inside the form branch. They are
                        // lost, and start again as closed and empty, whenever the form leaves
                        // composition, for example while review mode or the loader is showing.
                        var showRequirementsDialog by remember { mutableStateOf(false) }
                        var requirementsSelected by remember { mutableStateOf(emptySet<String>()) }
                        var requirementsOther by remember { mutableStateOf("") }
                        var showDescriptionDialog by remember { mutableStateOf(false) }
                        var descriptionSelected by remember { mutableStateOf(emptySet<String>()) }
                        var descriptionOther by remember { mutableStateOf("") }
                        var showFeeDialog by remember { mutableStateOf(false) }
                        var feeSelected by remember { mutableStateOf(emptySet<String>()) }
                        var feeOther by remember { mutableStateOf("") }
                        // These options are used only when registrationRequirementOptions is
                        // empty. The same fallback must be used in the effect, the dialog and
                        // onConfirm so that selections match the visible options.
                        val defaultRequirementOptions = remember {
                            listOf(
                                "年龄45至75周岁，身体健康行动自如",
                                "实名登记，预留本人真实联系电话",
                                "无心脏病高血压等重大慢性疾病",
                                "具备完全生活自理独立行动能力",
                                "七十周岁以上长者需家属陪同参与",
                                "一人仅限一个名额，不接受代报名",
                                "自愿参加活动，遵守整体行程安排",
                                "心智正常沟通顺畅无精神类疾病",
                                "报名名额仅限本人不得私自转让",
                                "身体条件不符谢绝参与本次活动"
                            )
                        }

                        // Each time the requirements dialog opens, the saved requirements are
                        // split against whichever option list is in effect, so reopening shows
                        // ticks for saved lines and puts unmatched text in the "other" box.
                        LaunchedEffect(showRequirementsDialog) {
                            if (showRequirementsDialog) {
                                // ifEmpty picks the built-in list when the provided list is empty.
                                // A provided non-empty list replaces the built-in one entirely.
                                val options = registrationRequirementOptions.value.ifEmpty { defaultRequirementOptions }
                                val (selected, other) = splitToSelectedAndOther(registrationRequirements.value, options)
                                requirementsSelected = selected
                                requirementsOther = other
                            }
                        }
                        // The dialog edits only the local selection. registrationRequirements
                        // changes on confirm.
                        if (showRequirementsDialog) {
                            MultiSelectOptionsDialog(
                                title = "报名要求",
                                placeholder = "快速勾选合适内容或在底部补充",
                                options = registrationRequirementOptions.value.ifEmpty { defaultRequirementOptions },
                                selected = requirementsSelected,
                                otherText = requirementsOther,
                                onToggle = { value ->
                                    requirementsSelected = if (requirementsSelected.contains(value)) {
                                        requirementsSelected - value
                                    } else {
                                        requirementsSelected + value
                                    }
                                },
                                onOtherTextChange = { requirementsOther = it },
                                onClear = {
                                    requirementsSelected = emptySet()
                                    requirementsOther = ""
                                },
                                onConfirm = {
                                    val chosen = registrationRequirementOptions.value.ifEmpty { defaultRequirementOptions }
                                        .filter { requirementsSelected.contains(it) }
                                        .toMutableList()
                                    val other = requirementsOther.trim()
                                    if (other.isNotBlank()) {
                                        // As with notes, the output follows option order with the
                                        // trimmed free text last. For example, ticking the second
                                        // and then the first built-in line, plus other text "带水杯",
                                        // saves the first line, then the second, then "带水杯",
                                        // joined by newlines.
                                        chosen.add(other)
                                    }
                                    registrationRequirements.value = chosen.joinToString("\n")
                                    showRequirementsDialog = false
                                },
                                onDismiss = {
                                    showRequirementsDialog = false
                                }
                            )
                        }

                        // On opening, the current description is split against descriptionOptions.
                        // Text that matches no option, such as an AI summary, lands in the "other"
                        // box.
                        LaunchedEffect(showDescriptionDialog) {
                            if (showDescriptionDialog) {
                                // With an empty descriptionOptions list, no option can match, so
                                // the existing text becomes the "other" text.
                                val (selected, other) = splitToSelectedAndOther(description.value, descriptionOptions.value)
                                descriptionSelected = selected
                                descriptionOther = other
                            }
                        }
                        // Confirming replaces the whole description with the new selection, so
                        // text removed from the "other" box is dropped from the description.
                        if (showDescriptionDialog) {
                            MultiSelectOptionsDialog(
                                title = "活动描述",
                                placeholder = "请填写活动描述",
                                options = descriptionOptions.value,
                                selected = descriptionSelected,
                                otherText = descriptionOther,
                                onToggle = { value ->
                                    descriptionSelected = if (descriptionSelected.contains(value)) {
                                        descriptionSelected - value
                                    } else {
                                        descriptionSelected + value
                                    }
                                },
                                onOtherTextChange = { descriptionOther = it },
                                onClear = {
                                    descriptionSelected = emptySet()
                                    descriptionOther = ""
                                },
                                onConfirm = {
                                    val chosen = descriptionOptions.value
                                        .filter { descriptionSelected.contains(it) }
                                        .toMutableList()
                                    val other = descriptionOther.trim()
                                    if (other.isNotBlank()) {
                                        // The free text goes last. Confirming with nothing ticked
                                        // and an empty "other" box sets the description to "".
                                        chosen.add(other)
                                    }
                                    description.value = chosen.joinToString("\n")
                                    showDescriptionDialog = false
                                },
                                onDismiss = {
                                    showDescriptionDialog = false
                                }
                            )
                        }

                        // On opening, the fee description is split against feeDescriptionOptions,
                        // so the dialog opens on the saved text.
                        LaunchedEffect(showFeeDialog) {
                            if (showFeeDialog) {
                                val (selected, other) = splitToSelectedAndOther(feeDescription.value, feeDescriptionOptions.value)
                                feeSelected = selected
                                feeOther = other
                            }
                        }
                        // Like the other dialogs, it edits local state until confirm.
                        if (showFeeDialog) {
                            MultiSelectOptionsDialog(
                                title = "费用说明",
                                placeholder = "请填写费用说明",
                                options = feeDescriptionOptions.value,
                                selected = feeSelected,
                                otherText = feeOther,
                                onToggle = { value ->
                                    feeSelected = if (feeSelected.contains(value)) {
                                        feeSelected - value
                                    } else {
                                        feeSelected + value
                                    }
                                },
                                onOtherTextChange = { feeOther = it },
                                onClear = {
                                    feeSelected = emptySet()
                                    feeOther = ""
                                },
                                onConfirm = {
                                    val chosen = feeDescriptionOptions.value
                                        .filter { feeSelected.contains(it) }
                                        .toMutableList()
                                    val other = feeOther.trim()
                                    if (other.isNotBlank()) {
                                        // The output follows the same order as the other dialogs,
                                        // and the joined text is also trimmed. Every confirm then
                                        // sets feeStr to "0", whatever was chosen. For example,
                                        // ticking one fee option saves that line as the
                                        // description, and the amount becomes "0".
                                        chosen.add(other)
                                    }
                                    feeDescription.value = chosen.joinToString("\n").trim()
                                    feeStr.value = "0"
                                    showFeeDialog = false
                                },
                                onDismiss = {
                                    showFeeDialog = false
                                }
                            )
                        }

                        // These styles apply only to the form cards. The accent is a different
                        // colour from the participants sheet's accent.
                        val cardShape = RoundedCornerShape(8.dp)
                        val dividerColor = Color(0xFFF0F0F0)
                        // Only the type label and the participant count use this accent; other
                        // rows use the dark text colour.
                        val accentColor = Color(0xFFFDBF17)
                        // The first card holds type, title and description.
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            shape = cardShape,
                            color = Color.White
                        ) {
                            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                                // Tapping the type label opens the manual type sheet, not the
                                // draft one. The label shows the placeholder until a type is
                                // chosen.
                                Text(
                                    text = resolveActivityTypeDisplayLabel(isCustomActivityType, customActivityTypeText, activityType, tagId, tags),
                                    color = accentColor,
                                    fontSize = 15.sp,
                                    modifier = Modifier.fillMaxWidth().clickable { showTypeSheet.value = true }.padding(vertical = 14.dp)
                                )
                                HorizontalDivider(color = dividerColor)
                                // The title is edited inline and kept on one line. Every change
                                // writes straight to the shared title used by the review and the
                                // AI request.
                                BasicTextField(
                                    value = title.value,
                                    onValueChange = { title.value = it },
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                                    textStyle = TextStyle(color = Color(0xFF333333), fontSize = 15.sp),
                                    singleLine = true
                                )
                                HorizontalDivider(color = dividerColor)
                                // The description is shown formatted, with a hint when blank.
                                // Tapping it opens the multi-select dialog rather than an inline
                                // editor.
                                Text(
                                    text = formatActivityTextForDisplay(description.value).ifBlank { "请填写活动描述" },
                                    color = Color(0xFF333333),
                                    fontSize = 14.sp,
                                    modifier = Modifier.fillMaxWidth().clickable { showDescriptionDialog = true }.padding(vertical = 14.dp)
                                )
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // The card shows only how many images there are.
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            shape = cardShape,
                            color = Color.White
                        ) {
                            Text(
                                text = "图片（${images.value.size}）",
                                color = Color(0xFF333333),
                                fontSize = 14.sp,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // The media type is set before launching, so the picker's
                                    // result is handled as images. What happens to the picked Uris
                                    // is decided where the launcher was created.
                                    selectedMediaType.value = ActivityMediaType.Image
                                    imagePickerLauncher.launch("image/*")
                                }.padding(12.dp)
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            shape = cardShape,
                            color = Color.White
                        ) {
                            // Each of the three time rows opens the shared picker by setting
                            // activeDateTimeField. The picker's confirm handler above decides what
                            // else changes.
                            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                                Text(
                                    text = startTime.value.ifBlank { "开始时间" },
                                    color = Color(0xFF333333),
                                    fontSize = 14.sp,
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // Choosing a start can also fill a blank end time, two
                                        // hours later, and a blank deadline.
                                        activeDateTimeField.value = ActivityDateTimeField.Start
                                    }.padding(vertical = 14.dp)
                                )
                                HorizontalDivider(color = dividerColor)
                                Text(
                                    text = endTime.value.ifBlank { "结束时间" },
                                    color = Color(0xFF333333),
                                    fontSize = 14.sp,
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // The End picker's minimum day follows the saved start, as
                                        // computed above.
                                        activeDateTimeField.value = ActivityDateTimeField.End
                                    }.padding(vertical = 14.dp)
                                )
                                HorizontalDivider(color = dividerColor)
                                Text(
                                    text = deadlineTime.value.ifBlank { "选择报名截止时间" },
                                    color = Color(0xFF333333),
                                    fontSize = 14.sp,
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // The deadline's minimum is today, whatever the start time
                                        // is.
                                        activeDateTimeField.value = ActivityDateTimeField.Deadline
                                    }.padding(vertical = 14.dp)
                                )
                                HorizontalDivider(color = dividerColor)
                                // The location row is display only and has no click handler. It
                                // shows the venue name, or the address when the name is blank, and
                                // nothing when both are blank.
                                Text(
                                    text = locationName.value.ifBlank { locationAddress.value },
                                    color = Color(0xFF333333),
                                    fontSize = 14.sp,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp)
                                )
                                HorizontalDivider(color = dividerColor)
                                // Tapping the count loads participantsDraft and the text field
                                // from the saved count, using "" when the count is 0 or less, so
                                // the sheet opens on the current value.
                                Text(
                                    text = if (maxParticipants.value > 0) maxParticipants.value.toString() else "参与者数量",
                                    color = accentColor,
                                    fontSize = 14.sp,
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        participantsDraft.value = maxParticipants.value
                                        // A count of 0 opens the text field empty rather than
                                        // showing "0".
                                        participantsDraftText.value = if (maxParticipants.value > 0) maxParticipants.value.toString() else ""
                                        showParticipantsSheet.value = true
                                    }.padding(vertical = 14.dp)
                                )
                                HorizontalDivider(color = dividerColor)
                                // Multi-line requirements are shown in full. Tapping opens the
                                // requirements dialog.
                                Text(
                                    text = registrationRequirements.value.ifBlank { "报名要求" },
                                    color = Color(0xFF333333),
                                    fontSize = 14.sp,
                                    modifier = Modifier.fillMaxWidth().clickable { showRequirementsDialog = true }.padding(vertical = 14.dp)
                                )
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // The arguments are positional: the steps, the edit callback, then the
                        // modifier. Editing only sets showProcessEditor.
                        PublishActivityProcessSection(
                            activityFlowSteps,
                            { showProcessEditor.value = true },
                            Modifier.padding(horizontal = 16.dp)
                        )
                        Spacer(Modifier.height(10.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            shape = cardShape,
                            color = Color.White
                        ) {
                            // Tapping opens the fee dialog, whose confirm also resets feeStr to
                            // "0".
                            Text(
                                text = feeDescription.value.ifBlank { "费用说明" },
                                color = Color(0xFF333333),
                                fontSize = 14.sp,
                                modifier = Modifier.fillMaxWidth().clickable { showFeeDialog = true }.padding(12.dp)
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            shape = cardShape,
                            color = Color.White
                        ) {
                            // This uses the class-level notes dialog flag rather than a local one,
                            // so the notes dialog at the top of invoke handles it.
                            Text(
                                text = notes.value.ifBlank { "注意事项" },
                                color = Color(0xFF333333),
                                fontSize = 14.sp,
                                modifier = Modifier.fillMaxWidth().clickable { showNotesDialog.value = true }.padding(12.dp)
                            )
                        }
                        // This leaves space at the bottom of the scroll column after the notes
                        // card.
                        Spacer(Modifier.height(24.dp))
                    }
                }
        }
    }
}
