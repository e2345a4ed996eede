/*
 * Helpers and sheet bodies for the draft-review edit sheets of the publish screen. The plain
 * functions change hoisted MutableState handed in by the caller. They switch the media type before
 * opening the image picker, prune AI image urls, and copy a chosen common location into the
 * location fields. The composables hold no state of their own and report every edit through
 * callbacks. They share a private header with a cancel link, a full-width confirm button, a
 * label/value row and three file-level colors.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.interest.ActivityCategoryTag
import com.fenvovel.mryq.ui.feature.publish.ReleaseProgramViewModel

/**
 * The accent marks selected options, action links and confirm buttons across all four sheets.
 */
private val DraftEditAccent = Color(0xFFFF9B42)
/**
 * Used for normal text, while the hint color below is used for placeholders and the cancel link.
 */
private val DraftEditText = Color(0xFF333333)
private val DraftEditHint = Color(0xFF999999)

/** 打开相册选图；之前选的是视频时先清掉视频，媒体类型改为图片。 */
internal fun openActivityImagePicker(
    videoViewModel: ReleaseProgramViewModel,
    imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    selectedMediaType: MutableState<ActivityMediaType>,
    mediaEpoch: MutableState<Int>,
) {
    // Only a switch away from video resets the video upload and bumps mediaEpoch. Picking images
    // again while already on Image leaves both untouched.
    if (selectedMediaType.value == ActivityMediaType.Video) {
        videoViewModel.resetUpload()
        mediaEpoch.value++
    }
    // The type is set before launching, so the state already reads Image while the picker is open.
    selectedMediaType.value = ActivityMediaType.Image
    // The launcher returns a List<Uri>, so one pick can bring back several images, limited to
    // image MIME types.
    imagePickerLauncher.launch("image/*")
}

/** AI 示意图只保留仍在图片列表里的那些。 */
internal fun syncAiTemplateImageUrls(
    images: MutableState<List<String>>,
    aiTemplateImageUrls: MutableState<List<String>>,
) {
    // The order of the AI list is kept. For example, images [a, b] and AI urls [b, c] leave [b].
    // An empty image list clears every AI url.
    aiTemplateImageUrls.value = aiTemplateImageUrls.value.filter { it in images.value }
}

/** 选中常用地址：写入地点名称、地址与坐标，并记下其分类。 */
internal fun applyCommonLocationSelection(
    selectedCommonLocationId: MutableState<String>,
    backendLocationIdHint: MutableState<String>,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
    detailAddress: MutableState<String>,
    locationLatitude: MutableState<Double>,
    locationLongitude: MutableState<Double>,
    addressCategoryDraft: MutableState<String>,
    location: ActivityCommonLocation,
) {
    selectedCommonLocationId.value = location.id
    // Any hint from the backend is dropped, so the chosen common location is what the fields now
    // describe.
    backendLocationIdHint.value = ""
    addressCategoryDraft.value = location.category
    locationName.value = location.name
    // Both the name and the address field take the location's name. The detail goes only to
    // detailAddress.
    locationAddress.value = location.name
    detailAddress.value = location.detail
    // 没有坐标的常用地址只填文字，坐标保持原样
    location.toResolvedLocation()?.let { resolved ->
        locationLatitude.value = resolved.latitude
        locationLongitude.value = resolved.longitude
    }
}

/** 面板标题行：左侧标题，右侧取消。 */
@Composable
private fun DraftEditSheetHeader(title: String, onCancel: () -> Unit) {
    // The title takes all remaining width through weight 1f, which keeps the cancel link pinned to
    // the right edge.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = title, color = DraftEditText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(text = "取消", color = DraftEditHint, fontSize = 15.sp, modifier = Modifier.clickable(onClick = onCancel).padding(8.dp))
    }
}

/** 面板底部的确定按钮 */
@Composable
private fun DraftEditConfirmButton(text: String, onClick: () -> Unit) {
    // Every sheet that uses it gets the same 44 dp height and rounded accent fill.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(44.dp),
        colors = ButtonDefaults.buttonColors(containerColor = DraftEditAccent),
        shape = RoundedCornerShape(8.dp)
    ) { Text(text, color = Color.White, fontSize = 15.sp) }
}

/** 左标签右内容的一行，可点击 */
@Composable
private fun DraftEditRow(label: String, value: String, placeholder: String, onClick: (() -> Unit)? = null) {
    // The row becomes clickable only when onClick is given. The fee and rule rows in the
    // registration sheet pass none, so they only display.
    Row(
        modifier = Modifier.fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label and value split the width 35 to 65, so values line up across rows whatever the
        // label length.
        Text(text = label, color = DraftEditText, fontSize = 15.sp, modifier = Modifier.weight(0.35f))
        // A blank value shows the placeholder in the hint color. Any non-blank value uses the
        // normal text color.
        Text(
            text = value.ifBlank { placeholder },
            color = if (value.isBlank()) DraftEditHint else DraftEditText,
            fontSize = 15.sp,
            modifier = Modifier.weight(0.65f)
        )
    }
}

/** 草稿确认页「活动类型」面板：只列出标签，点选即生效。 */
@Composable
internal fun DraftEditTypeSheetContent(
    typeOptions: List<ActivityCategoryTag>,
    draftSelectedCode: String,
    draftIsCustom: Boolean,
    onPickType: (ActivityCategoryTag) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DraftEditSheetHeader(title = "活动类型", onCancel = onDismiss)
        // A tag counts as selected only when no custom type is active and the draft code equals
        // either its code or its id. A tap calls onPickType and does not close the sheet itself. A
        // blank name falls back to the id as the label.
        typeOptions.forEach { option ->
            val isSelected = !draftIsCustom && (draftSelectedCode == option.code || draftSelectedCode == option.id)
            Text(
                text = option.name.ifBlank { option.id },
                color = if (isSelected) DraftEditAccent else DraftEditText,
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().clickable { onPickType(option) }.padding(vertical = 10.dp)
            )
        }
    }
}

/** 草稿确认页「活动内容」面板：标题、介绍与配图。 */
@Composable
internal fun DraftEditContentSheetContent(
    contentTitle: String,
    contentDescription: String,
    images: List<String>,
    aiTemplateImageUrls: Set<String>,
    onContentTitleDraftChange: (String) -> Unit,
    onContentDescriptionDraftChange: (String) -> Unit,
    onAddImages: () -> Unit,
    onRemoveImage: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // Unlike the other sheets, this one has no header and no cancel link. It closes only through
    // onSubmit or by dismissing the sheet.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(text = "活动内容", color = DraftEditText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The title is kept to one line, while the description field below may grow to several
        // lines.
        OutlinedTextField(
            value = contentTitle,
            onValueChange = onContentTitleDraftChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("活动标题") },
            singleLine = true
        )
        OutlinedTextField(
            value = contentDescription,
            onValueChange = onContentDescriptionDraftChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("活动介绍") }
        )
        // The horizontal scroll lets any number of thumbnails fit on a single row.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A thumbnail shows the system badge when its url is in aiTemplateImageUrls. Delete
            // hands that url to onRemoveImage, leaving removal to the caller.
            images.forEach { url ->
                DraftActivityImageThumbnail(
                    imageUrl = url,
                    showSystemBadge = url in aiTemplateImageUrls,
                    showDeleteButton = true,
                    onDelete = { onRemoveImage(url) }
                )
            }
        }
        // The count shows how many images are already attached. For example, three images read
        // "添加图片（3）".
        Text(
            text = "添加图片（${images.size}）",
            color = DraftEditAccent,
            fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onAddImages).padding(vertical = 8.dp)
        )
        DraftEditConfirmButton(text = "确定", onClick = onSubmit)
    }
}

/** 草稿确认页「时间地点」面板：时间、报名截止、地图选点与常用地址。 */
@Composable
internal fun DraftEditTimeLocationSheetContent(
    timeLabel: String,
    deadlineLabel: String,
    locationName: String,
    detailAddress: String,
    commonLocations: List<ActivityCommonLocation>,
    selectedCommonLocationId: String,
    onTimeClick: () -> Unit,
    onDeadlineClick: () -> Unit,
    onMapClick: () -> Unit,
    onSelectCommonLocation: (ActivityCommonLocation) -> Unit,
    onAddOrMapPickerClick: () -> Unit,
    onManageCommonLocations: () -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DraftEditSheetHeader(title = "时间地点", onCancel = onCancel)
        DraftEditRow(label = "活动时间", value = timeLabel, placeholder = "请选择活动时间", onClick = onTimeClick)
        DraftEditRow(label = "报名截止", value = deadlineLabel, placeholder = "选择报名截止时间", onClick = onDeadlineClick)
        HorizontalDivider(color = Color(0xFFEEEEEE))
        // Blank parts are dropped and duplicates merged. For example, name "Park" and detail
        // "Park" show one line. "Park" and "Gate 2" show two lines. Both blank show the
        // placeholder.
        DraftEditRow(
            label = "活动地点",
            value = listOf(locationName, detailAddress).filter { it.isNotBlank() }.distinct().joinToString("\n"),
            placeholder = "在地图上选择",
            onClick = onMapClick
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "常用地址", color = DraftEditText, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text(text = "管理", color = DraftEditAccent, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onManageCommonLocations).padding(8.dp))
        }
        // A location is highlighted only when its id equals selectedCommonLocationId. A blank name
        // falls back to the detail text as the label.
        commonLocations.forEach { location ->
            val isSelected = selectedCommonLocationId == location.id
            Text(
                text = location.name.ifBlank { location.detail },
                color = if (isSelected) DraftEditAccent else DraftEditText,
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().clickable { onSelectCommonLocation(location) }.padding(vertical = 8.dp)
            )
        }
        // Adding an address and opening the map picker share one callback, and the caller decides
        // which happens.
        OutlinedButton(onClick = onAddOrMapPickerClick, modifier = Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(8.dp)) {
            Text("+ 添加地址", color = DraftEditAccent, fontSize = 14.sp)
        }
        DraftEditConfirmButton(text = "完成", onClick = onDone)
    }
}

/** 草稿确认页「报名设置」面板：人数上限，费用与规则只作展示。 */
@Composable
internal fun DraftEditRegistrationSheetContent(
    participantsCountValue: String,
    feeLabel: String,
    ruleLabel: String,
    onParticipantsCountChange: (String) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Only the participant count is editable here. Fee and rules just show their current labels.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DraftEditSheetHeader(title = "报名设置", onCancel = onCancel)
        // 只保留数字
        OutlinedTextField(
            value = participantsCountValue,
            onValueChange = { raw -> onParticipantsCountChange(raw.filter { it.isDigit() }) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("请输入自定义人数") },
            singleLine = true
        )
        // A blank fee shows "免费", and a blank rule shows "先到先得". Neither row reacts to taps.
        DraftEditRow(label = "费用", value = feeLabel, placeholder = "免费")
        DraftEditRow(label = "报名规则", value = ruleLabel, placeholder = "先到先得")
        // onConfirm takes no value, so the caller reads the count from the state it passes in as
        // participantsCountValue.
        DraftEditConfirmButton(text = "确定", onClick = onConfirm)
    }
}
