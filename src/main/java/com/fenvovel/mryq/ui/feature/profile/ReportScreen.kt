/*
 * Shows a report form where the user picks one of four categories, types up to 100 characters and
 * attaches up to five images, then sends it as a complaint about the target given by targetType
 * and targetId. All form state lives in remembered Compose state inside ReportScreen, and the
 * system content picker feeds chosen images through appendPickedImages, which drops duplicates and
 * caps the count. On submit, each image is uploaded one at a time on the IO dispatcher and the
 * returned URLs are collected in order. The complaint request is sent only if every upload
 * succeeds. The isSubmitting flag is set before the coroutine starts and cleared after an upload
 * error or once the request returns; while it is true the button, back arrow, radio rows, text
 * field and image controls are disabled or ignore taps.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.complaint.ComplaintApiService
import com.fenvovel.mryq.api.complaint.ComplaintReq
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCallUnit
import com.fenvovel.mryq.ui.components.CommonHeader
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.noRippleClickable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order matters twice: chunked(2) lays these out two per row, and the first entry is the initial
 * selection.
 */
internal val ReportCategories = listOf("涉黄/色情", "攻击/骚扰", "广告/推销", "诈骗/违法")
internal val BrandOrange = Color(0xFFFD6D03)
internal val ReportInputTextStyle = TextStyle(color = Color(0xFF333333), fontSize = 14.sp, lineHeight = 20.sp)

/**
 * Enforced in onValueChange by cutting the text short, not by rejecting the edit.
 */
private const val MaxReportLength = 100
/**
 * Caps both appendPickedImages and the visibility of the add tile; the section label spells out
 * the same count as literal text, so the two must change together.
 */
private const val MaxReportImages = 5

/** Adds a batch of picked images to [imageUris], keeping [MaxReportImages] as the hard ceiling. */
private fun appendPickedImages(imageUris: SnapshotStateList<Uri>, context: Context, picked: List<Uri>) {
    // The multiple-content picker returns an empty list when the user cancels, so nothing is added
    // and no toast shows.
    if (picked.isEmpty()) return
    val remaining = MaxReportImages - imageUris.size
    // Already full: warn and add nothing.
    if (remaining <= 0) {
        CustomToast.warning(context, "最多上传${MaxReportImages}张图片")
        return
    }
    // Drop duplicates against what's already listed, then cap at the remaining slots.
    val existing = imageUris.map { it.toString() }.toSet()
    // Uris are compared by their string form, so a picked image already in the list is skipped
    // without using a slot. Example: with 3 listed and 4 new ones picked, remaining is 2, two are
    // added, and since 4 > 2 the limit warning shows.
    val deduped = picked.filter { it.toString() !in existing }
    val selected = deduped.take(remaining)
    imageUris.addAll(selected)
    // Warns only when the cap actually left something out, not when only duplicates were dropped.
    if (deduped.size > selected.size) {
        CustomToast.warning(context, "最多上传${MaxReportImages}张图片")
    }
}

@Composable
fun ReportScreen(
    targetType: String = "",
    targetId: String = "",
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one service and one upload manager across recompositions instead of building
    // new ones each time.
    val service = remember { NetworkManager.create(ComplaintApiService::class.java) }
    val uploadManager = remember { FileUploadManager() }

    var selectedCategory by remember { mutableStateOf(ReportCategories.first()) }
    var reportText by remember { mutableStateOf("") }
    // A snapshot list, so adding or removing an image recomposes the thumbnail row.
    val imageUris = remember { mutableStateListOf<Uri>() }
    var isSubmitting by remember { mutableStateOf(false) }

    // Every batch goes through appendPickedImages, so the cap and duplicate check apply no matter
    // how many images the picker returns.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        appendPickedImages(imageUris, context, uris)
    }

    // A local function reads the current state values at click time, and it is passed by reference
    // to the submit button.
    fun submitReport() {
        // Without a target there is nothing to report, so this check runs before the text check.
        if (targetType.isBlank() || targetId.isBlank()) {
            CustomToast.warning(context, "缺少举报对象，请从对应页面进入")
            return
        }
        if (reportText.isBlank()) { CustomToast.warning(context, "请输入要举报的问题"); return }
        // Stops a second tap that lands before recomposition disables the button. The flag is set
        // synchronously, before launch, so a repeated call returns here.
        if (isSubmitting) return
        isSubmitting = true
        scope.launch {
            val urls = ArrayList<String>(imageUris.size)
            // Uploads run one after another, so urls keeps the same order as the thumbnails.
            for (uri in imageUris) {
                when (val r = withContext(Dispatchers.IO) { uploadReportImage(uri, context, uploadManager) }) {
                    is NetworkResult.Success -> urls.add(r.data.url)
                    is NetworkResult.Error -> {
                        // The first failed upload aborts the whole submission: URLs already
                        // gathered are dropped and the complaint is not sent. The flag must be
                        // reset here because return@launch skips the reset at the end.
                        isSubmitting = false
                        CustomToast.failure(context, r.exception.message ?: "图片上传失败")
                        return@launch
                    }
                }
            }
            // Reached only after every image has uploaded. The fixed "user" value goes into
            // ComplaintReq alongside the chosen category, the text and the URLs.
            val res = safeApiCallUnit {
                service.create(
                    ComplaintReq(targetType, targetId, "user", selectedCategory, reportText, urls)
                )
            }
            // On success the screen closes through onBack. On error it stays open with the form
            // intact, so the user can retry.
            when (res) {
                is NetworkResult.Success -> { CustomToast.success(context, "已提交举报"); onBack() }
                is NetworkResult.Error -> CustomToast.failure(context, res.exception.message ?: "提交失败")
            }
            // Runs after both branches, so the form is enabled again whether or not the request
            // succeeded.
            isSubmitting = false
        }
    }

    Scaffold(
        bottomBar = {
            Column {
                HorizontalDivider(thickness = 0.5.dp, color = Color.Black.copy(alpha = 0.08f))
                // Scaffold's contentWindowInsets is zero, so this row adds navigation bar padding
                // itself to keep the button above the system bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFAFAFA))
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 16.dp)
                ) {
                    // Disabled while submitting, which also fades the container to half alpha.
                    Button(
                        onClick = ::submitReport,
                        enabled = !isSubmitting,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BrandOrange,
                            contentColor = Color.White,
                            disabledContainerColor = BrandOrange.copy(alpha = 0.5f)
                        )
                    ) {
                        Text("提交举报", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
        containerColor = Color.White,
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            CommonHeader {
                // The back arrow is disabled mid-submit, so it cannot close the screen while
                // uploads or the request are running.
                IconButton(onClick = onBack, enabled = !isSubmitting) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Text("我要举报", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    Text("举报类型：", fontSize = 14.sp, color = Color(0xFF212121))
                    Spacer(Modifier.height(10.dp))
                    // Four categories chunked by two give two full rows.
                    ReportCategories.chunked(2).forEach { row ->
                        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                            row.forEach { item ->
                                val selected = selectedCategory == item
                                // The whole row is the tap target, not just the radio button. Its
                                // handler checks isSubmitting itself, while the RadioButton relies
                                // on its enabled flag.
                                Row(
                                    Modifier
                                        .weight(1f)
                                        .padding(end = 16.dp)
                                        .noRippleClickable { if (!isSubmitting) selectedCategory = item },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RadioButton(
                                        selected = selected,
                                        onClick = { selectedCategory = item },
                                        enabled = !isSubmitting,
                                        colors = RadioButtonDefaults.colors(selectedColor = BrandOrange, unselectedColor = Color(0xFFBDBDBD))
                                    )
                                    Text(item, fontSize = 14.sp, color = Color(0xFF212121))
                                }
                            }
                            // Pads an odd last row with an equal-weight spacer, so a lone item
                            // stays half width and lines up with the rows above.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                item {
                    // Over-long input, such as a 120-character paste, is cut to its first 100
                    // characters rather than rejected, so reportText never exceeds
                    // MaxReportLength.
                    TextField(
                        value = reportText,
                        onValueChange = {
                            if (it.length <= MaxReportLength) {
                                reportText = it
                            } else {
                                reportText = it.substring(0, MaxReportLength)
                            }
                        },
                        enabled = !isSubmitting,
                        placeholder = { Text("请描述要举报的问题", fontSize = 14.sp, color = Color(0xFFBDBDBD)) },
                        modifier = Modifier.fillMaxWidth().height(160.dp),
                        minLines = 6,
                        maxLines = 10,
                        shape = RoundedCornerShape(8.dp),
                        textStyle = ReportInputTextStyle,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFF2F3F5),
                            unfocusedContainerColor = Color(0xFFF2F3F5),
                            disabledContainerColor = Color(0xFFF9FAFB),
                            focusedTextColor = Color(0xFF212121),
                            unfocusedTextColor = Color(0xFF212121),
                            disabledTextColor = Color(0xFF9CA3AF),
                            cursorColor = BrandOrange,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )
                }
                item {
                    Text("图片证据（最多5张）：", fontSize = 14.sp, color = Color(0xFF212121))
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each thumbnail's remove badge deletes by the index i from this pass over
                        // the list.
                        imageUris.forEachIndexed { i, uri ->
                            Box(Modifier.size(100.dp)) {
                                com.fenvovel.mryq.ui.components.Avatar(
                                    image = uri,
                                    shape = RoundedCornerShape(8.dp),
                                    modifier = Modifier.fillMaxSize()
                                )
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(4.dp)
                                        .size(20.dp)
                                        .clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.5f))
                                        .noRippleClickable { if (!isSubmitting) imageUris.removeAt(i) },
                                    contentAlignment = Alignment.Center
                                ) { Text("✕", fontSize = 10.sp, color = Color.White) }
                            }
                        }
                        // The add tile disappears once five images are listed, so the picker opens
                        // only while a slot is free. appendPickedImages still caps a batch that
                        // would overshoot.
                        if (imageUris.size < MaxReportImages) {
                            Box(
                                modifier = Modifier
                                    .size(100.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFFF5F5F5))
                                    .noRippleClickable { if (!isSubmitting) pickImages.launch("image/*") },
                                contentAlignment = Alignment.Center
                            ) { Text("+", fontSize = 32.sp, color = Color(0xFF757575)) }
                        }
                    }
                }
                item {
                    Text(
                        text = "我们共同重视平台安全，一经核实，我们会及时处理恶意用户，共同创建绿色、和谐的Acme平台。",
                        fontSize = 16.sp,
                        color = Color(0xFF9E9E9E),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true, name = "举报页")
@Composable
fun PreviewReportScreen() {
    // Non-blank sample target values let the preview pass the target check in submitReport.
    ReportScreen(targetType = "group", targetId = "grp_a1b2c3d4e5")
}
