package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fenvovel.mryq.api.complaint.ComplaintApiService
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCallUnit
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 提交举报：校验举报对象和内容，逐张上传图片，全部成功后提交投诉；成功提示并返回。
 * 任一图片上传失败即结束本次提交，不发送投诉。
 */
internal fun submitReport(
    targetType: String,
    targetId: String,
    context: Context,
    coroutineScope: CoroutineScope,
    reportText: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    imageUris: SnapshotStateList<Uri>,
    onBack: () -> Unit,
    uploadManager: FileUploadManager,
    complaintApi: ComplaintApiService,
    selectedCategory: MutableState<String>
) {
    if (targetType.isBlank() || targetId.isBlank()) {
        CustomToast.warning(context, "缺少举报对象，请从对应页面进入")
        return
    }
    if (reportText.value.isBlank()) {
        CustomToast.warning(context, "请输入要举报的问题")
        return
    }
    if (isSubmitting.value) return
    isSubmitting.value = true
    coroutineScope.launch {
        val urls = ArrayList<String>(imageUris.size)
        for (uri in imageUris.toList()) {
            when (val r = withContext(Dispatchers.IO) { uploadReportImage(uri, context, uploadManager) }) {
                is NetworkResult.Success -> urls.add(r.data.url)
                is NetworkResult.Error -> {
                    isSubmitting.value = false
                    CustomToast.failure(context, r.exception.message ?: "图片上传失败")
                    return@launch
                }
            }
        }
        when (val res = safeApiCallUnit { submitComplaint(complaintApi, targetType, targetId, urls, selectedCategory, reportText) }) {
            is NetworkResult.Success -> {
                CustomToast.success(context, "已提交举报")
                onBack()
            }
            is NetworkResult.Error -> CustomToast.failure(context, res.exception.message ?: "提交失败")
        }
        isSubmitting.value = false
    }
}
