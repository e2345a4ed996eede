/*
 * Shared helpers for the activity publish form: small data types for flow steps and registration
 * edits, Calendar helpers that return a midnight copy, parsing of line-based fields into checked
 * options plus free text, activity-type label resolution, AlertDialogs, and the two actions that
 * turn form state into a preview item or a create request. The helpers take the screen's
 * MutableState holders directly, so they read and write the same state the screen owns rather than
 * copies. Publishing validates first, builds a CreateActivityRequest, then lets the view model's
 * callback write the new id and success flag, route to real-name verification, or show a toast.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.api.interest.ActivityCategoryTag
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.ApiBusinessCodes
import com.fenvovel.mryq.ui.feature.publish.ReleaseProgramViewModel
import com.fenvovel.mryq.utils.CustomToast
import java.util.Calendar

/** 活动流程时间轴的一步 */
data class DraftFlowStep(
    val timeLabel: String,
    val title: String,
    val description: String = "",
)

/** 报名设置编辑的结果 */
data class DraftRegistrationEditResult(
    val requirements: String,
    val maxParticipants: Int,
    val feeStr: String,
    val feeDescription: String,
)

/** 未选择活动类型时的占位文字 */
internal const val defaultActivityTypeText = "请选择活动类型"

/**
 * Cleans raw category names before they are shown; for example " Hiking\n " has the newline
 * removed and is then trimmed to "Hiking".
 */
internal object ActivityCategoryConverter {
    /** 去掉首尾空白和换行，作为类型的展示名 */
    fun normalizeLabel(raw: String): String = raw.replace("\n", "").replace("\r", "").trim()
}

/**
 * Returns Unit, which lets submitActivityPublish write "return showInputErrorToast(...)" and stop
 * at the first failed check in a single expression.
 */
internal fun showInputErrorToast(context: Context, message: String) {
    CustomToast.failure(context, message)
}

/** 今天 0 点 */
internal fun activityTodayStartCalendar(): Calendar = activityDateStartOfDay(Calendar.getInstance())

/** 所给时间当天 0 点（不改动传入的对象） */
internal fun activityDateStartOfDay(calendar: Calendar): Calendar = (calendar.clone() as Calendar).apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * 把按行保存的字段拆成"勾选项"和"其他"：与选项完全相同的行算勾选，其余行按原顺序拼成其他文字。
 */
internal fun splitActivityFieldToSelectedAndOther(value: String, options: List<String>): Pair<Set<String>, String> {
    // Surrounding spaces and blank lines are dropped before matching, so " A \n\nB" yields the
    // lines A and B.
    val lines = value.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    // Matching is exact after trimming, so a line that differs from an option only in spacing
    // inside it or in punctuation counts as other text.
    val selected = lines.filter { it in options }.toSet()
    // Worked case: value "A\nX\nA" with options [A, B] gives selected {A}, because the set
    // collapses the duplicate, and other "X".
    val other = lines.filterNot { it in options }.joinToString("\n")
    return selected to other
}

/** 当前活动类型的展示文字；未选择时为"请选择活动类型"。 */
internal fun resolveActivityTypeDisplayLabel(
    isCustomActivityType: MutableState<Boolean>,
    customActivityTypeText: MutableState<String>,
    activityType: MutableState<String>,
    tagId: MutableState<String>,
    tags: State<List<ActivityCategoryTag>>,
): String {
    // Custom text wins only when the custom flag is on and the text is not blank; a blank custom
    // entry falls through to the stored type.
    if (isCustomActivityType.value && customActivityTypeText.value.isNotBlank()) return customActivityTypeText.value.trim()
    // Next comes a non-blank stored type name, which can be shown before the tag list has loaded.
    activityType.value.takeIf { it.isNotBlank() }?.let { return it }
    // The last resort looks tagId up in the loaded tags.
    val tag = tags.value.firstOrNull { it.tagId == tagId.value }
    // A matching tag shows its name, or its id when the name is blank; no match shows the
    // placeholder text.
    return tag?.let { it.tagName.ifBlank { it.tagId } } ?: defaultActivityTypeText
}

/** 多选 + 其他补充的选项弹窗 */
@Composable
internal fun MultiSelectOptionsDialog(
    title: String,
    placeholder: String,
    options: List<String>,
    selected: Set<String>,
    otherText: String,
    onToggle: (String) -> Unit,
    onOtherTextChange: (String) -> Unit,
    onClear: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back or an outside tap calls onDismiss, but the side button calls onClear, so that button
    // clears the choices rather than cancelling the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // PlaceholderText returns a composable lambda, which is invoked here straight
                // away.
                PlaceholderText(isCompact = false, placeholder = placeholder)()
                // Options are rendered in list order, and each row reflects whether the caller's
                // selected set contains that option.
                options.forEach { option ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onToggle(option) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox and the whole row both call onToggle, so a tap anywhere on
                        // the row flips the option; the checked state always comes from the
                        // caller's set.
                        Checkbox(checked = selected.contains(option), onCheckedChange = { onToggle(option) })
                        Text(option, color = Color(0xFF333333), fontSize = 14.sp)
                    }
                }
                // The free-text field is fully controlled: it shows otherText and reports each
                // edit through onOtherTextChange, and OtherRequirementsBox receives the current
                // text together with the inner field.
                BasicTextField(
                    value = otherText,
                    onValueChange = onOtherTextChange,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                        .border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 12.dp),
                    textStyle = TextStyle(color = Color(0xFF333333), fontSize = 14.sp),
                    decorationBox = { inner -> OtherRequirementsBox(otherText)(inner) }
                )
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onClick = onClear) { Text("清空") } }
    )
}

/**
 * Back or an outside tap calls onDismiss, separately from the two buttons, so the caller decides
 * whether dismissing also leaves the publish flow.
 */
@Composable
internal fun ActivityPublishSuccessDialog(onDismiss: () -> Unit, onView: () -> Unit, onBack: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发布成功") },
        text = { Text("活动已发布，快去看看吧") },
        confirmButton = { TextButton(onClick = onView) { Text("查看活动") } },
        dismissButton = { TextButton(onClick = onBack) { Text("返回首页") } }
    )
}

/**
 * Raised by submitActivityPublish when the coordinates fail hasValidActivityCoordinates; the
 * cancel button and an outside tap both call onDismiss, and only the confirm button calls
 * onConfirm.
 */
@Composable
internal fun ActivityLocationRequiredDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("请选择活动地点") },
        text = { Text("发布活动需要在地图上选择活动地点") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("去选择") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** 关闭提示和草稿面板后打开地图选点。 */
internal fun openActivityLocationEditor(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    showLocationRequiredDialog: MutableState<Boolean>,
    showDraftReview: MutableState<Boolean>,
    showDraftTimeLocationSheet: MutableState<Boolean>,
) {
    // The dialog is cleared before the picker starts, so it is no longer showing when the user
    // comes back from the map.
    showLocationRequiredDialog.value = false
    // The time-and-location sheet is closed only in draft review mode; in the plain form that flag
    // is left as it is.
    if (showDraftReview.value) showDraftTimeLocationSheet.value = false
    // The picked place arrives through the launcher's result callback, which the screen supplies.
    launcher.launch(Intent(context, AmapPlacePickerActivity::class.java))
}

/** 用表单当前内容拼出预览用的活动。 */
internal fun openActivityPreview(
    onPreview: (ActivityItem) -> Unit,
    title: MutableState<String>,
    description: MutableState<String>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    deadlineTime: MutableState<String>,
    locationAddress: MutableState<String>,
    detailAddress: MutableState<String>,
    maxParticipants: MutableState<Int>,
    activityType: MutableState<String>,
    tagId: MutableState<String>,
    customActivityTypeText: MutableState<String>,
    isCustomActivityType: MutableState<Boolean>,
    images: MutableState<List<String>>,
    registrationRequirements: MutableState<String>,
    feeDescription: MutableState<String>,
    notes: MutableState<String>,
    processDescription: MutableState<String>,
    locationName: MutableState<String>,
    locationLatitude: MutableState<Double>,
    locationLongitude: MutableState<Double>,
) {
    // The custom text is used untrimmed when the custom flag is on; otherwise the type name is
    // used, falling back to tagId when that name is blank.
    val category = if (isCustomActivityType.value) customActivityTypeText.value else activityType.value.ifBlank { tagId.value }
    // Values without a form source are fixed: an empty id and organizer, a type of "offline", fee
    // 0.0, zero current participants and a null location; the address joins only its non-blank
    // parts, so "Road 1" and "" give "Road 1".
    onPreview(
        ActivityItem(
            activity_id = "",
            title = title.value.trim(),
            description = description.value.trim(),
            cover = images.value.firstOrNull(),
            type = "offline",
            start_time = startTime.value,
            end_time = endTime.value,
            location = null,
            location_name = locationName.value,
            location_address = listOf(locationAddress.value, detailAddress.value).filter { it.isNotBlank() }.joinToString(" "),
            max_participants = maxParticipants.value,
            current_participants = 0,
            registration_deadline = deadlineTime.value,
            organizer_id = "",
            organizer_avatar = null,
            organizer_name = null,
            fee = 0.0,
            category = category,
            images = images.value,
            registration_requirements = registrationRequirements.value,
            fee_description = feeDescription.value,
            notes = notes.value,
        )
    )
}

/** 校验表单后发布活动：标题、时间、地点缺一不可。 */
internal fun submitActivityPublish(
    context: Context,
    viewModel: PublishActivityViewModel,
    title: MutableState<String>,
    description: MutableState<String>,
    tagId: MutableState<String>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    locationLatitude: MutableState<Double>,
    locationLongitude: MutableState<Double>,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
    detailAddress: MutableState<String>,
    showLocationRequiredDialog: MutableState<Boolean>,
    images: MutableState<List<String>>,
    registrationRequirements: MutableState<String>,
    feeDescription: MutableState<String>,
    notes: MutableState<String>,
    processDescription: MutableState<String>,
    isCustomActivityType: MutableState<Boolean>,
    customActivityTypeText: MutableState<String>,
    maxParticipants: MutableState<Int>,
    deadlineTime: MutableState<String>,
    publishedActivityId: MutableState<String?>,
    showPublishSuccessDialog: MutableState<Boolean>,
    onNavigate: (String) -> Unit,
    videoViewModel: ReleaseProgramViewModel,
) {
    // The checks run in order and stop at the first failure: title, then start time, then
    // coordinates; end time, deadline and participant count are not checked here.
    when {
        title.value.isBlank() -> return showInputErrorToast(context, "请填写活动标题")
        startTime.value.isBlank() -> return showInputErrorToast(context, "请选择开始时间")
        // Coordinates that fail the check open the map-selection dialog instead of a toast.
        !hasValidActivityCoordinates(locationLatitude.value, locationLongitude.value) -> {
            showLocationRequiredDialog.value = true
            return
        }
    }
    // Blank or empty optional values become null; for example, a participant count of 0, an empty
    // image list or an empty end time are all sent as null. The location name falls back to the
    // address, and category and tag_id are never both set: the custom mode sends the trimmed text,
    // and otherwise a non-blank tagId is sent.
    val request = CreateActivityRequest(
        title = title.value.trim(),
        description = description.value.trim(),
        cover = images.value.firstOrNull(),
        images = images.value.takeIf { it.isNotEmpty() },
        video_url = videoViewModel.resolvedVideoUrl(),
        video_cover = videoViewModel.videoCoverUrl.value,
        start_time = startTime.value,
        end_time = endTime.value.ifBlank { null },
        location_name = locationName.value.ifBlank { locationAddress.value },
        location_address = listOf(locationAddress.value, detailAddress.value).filter { it.isNotBlank() }.joinToString(" "),
        location_latitude = locationLatitude.value,
        location_longitude = locationLongitude.value,
        max_participants = maxParticipants.value.takeIf { it > 0 },
        registration_deadline = deadlineTime.value.ifBlank { null },
        category = if (isCustomActivityType.value) customActivityTypeText.value.trim() else null,
        tag_id = tagId.value.takeIf { it.isNotBlank() && !isCustomActivityType.value },
        registration_requirements = registrationRequirements.value.ifBlank { null },
        fee_description = feeDescription.value.ifBlank { null },
        notes = notes.value.ifBlank { null },
        process_description = processDescription.value.ifBlank { null },
    )
    // Success stores the returned id and opens the success dialog; REAL_NAME_REQUIRED navigates
    // away; any other failure shows the server message.
    viewModel.createActivity(request) { success, message, activityId, code ->
        if (success) {
            // The id is written before the dialog flag is raised, so the id is already in place
            // when the dialog first composes.
            publishedActivityId.value = activityId
            showPublishSuccessDialog.value = true
        } else if (code == ApiBusinessCodes.REAL_NAME_REQUIRED) {
            // 未实名时服务端拒绝发布，引导去实名认证
            onNavigate("real_name_verify")
        } else {
            // A plain system Toast is used here, unlike the CustomToast used for input errors.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}

/** 底部栏"预览"按钮文字 */
internal fun ActivityPreviewButtonLabel(color: Color): @Composable RowScope.() -> Unit = {
    Text("预览", color = color, fontSize = 15.sp)
}

/** 底部栏"发布"按钮文字；发布中显示进度 */
internal fun ActivityBarButtonLabel(
    color: Color,
    viewModel: PublishActivityViewModel,
): @Composable RowScope.() -> Unit = {
    if (viewModel.isLoading) {
        // While isLoading is true, the label becomes an 18dp spinner; the lambda only swaps the
        // content and does not itself disable the button.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = color, strokeWidth = 2.dp)
    } else {
        Text("发布", color = color, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 4.dp))
    }
}
