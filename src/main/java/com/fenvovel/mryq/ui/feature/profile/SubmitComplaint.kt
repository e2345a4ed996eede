/*
 * Builds a complaint request from the target, the current category, the report text and the
 * uploaded image URLs, then returns the API response unchecked.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.complaint.ComplaintApiService
import com.fenvovel.mryq.api.complaint.CreateComplaintRequest
import com.fenvovel.mryq.network.ApiResponse
import java.util.ArrayList

/**
 * 提交投诉
 */
internal suspend fun submitComplaint(
    complaintApi: ComplaintApiService,
    targetType: String,
    targetId: String,
    imageUrls: ArrayList<String>,
    selectedCategory: MutableState<String>,
    reportText: MutableState<String>
): ApiResponse<*> {
    // The state values are read once, at call time, so later edits don't change this request.
    return complaintApi.createComplaint(
        CreateComplaintRequest(
            targetType,
            targetId,
            selectedCategory.value,
            reportText.value.trim(), // trim: 确保提交的内容没有多余空白字符
            imageUrls
        )
    )
}
