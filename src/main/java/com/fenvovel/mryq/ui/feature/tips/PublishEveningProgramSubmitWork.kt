/*
 * Builds a program-creation request from the form's state holders and the uploaded video and cover
 * URLs, then sends it through safeApiCall. On success it shows a success toast and calls
 * onSuccess; on error it shows the exception message. In both cases it then clears the
 * isPublishing flag.
 */
package com.fenvovel.mryq.ui.feature.tips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateSpringFestivalProgramRequest
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun submitWork(
    contentApi: ContentApiService,
    programName: MutableState<String>,
    selectedProvince: MutableState<String>,
    selectedCity: MutableState<String>,
    description: MutableState<String>,
    castList: MutableState<String>,
    categoryCode: String,
    isPublishing: MutableState<Boolean>,
    finalVideoUrl: String,
    finalCoverUrl: String,
    context: android.content.Context,
    onSuccess: () -> Unit
) {
    // A cast list that is blank or only whitespace is sent as null rather than as text, and the
    // one cover URL fills both cover fields.
    val request = CreateSpringFestivalProgramRequest(
        programName = programName.value,
        content = description.value,
        categoryCode = categoryCode,
        contentUrl = finalVideoUrl,
        starringCast = castList.value.ifBlank { null },
        province = selectedProvince.value,
        city = selectedCity.value,
        coverUrl = finalCoverUrl,
        cover = finalCoverUrl
    )
    when (val result = safeApiCall { contentApi.createSpringFestivalProgram(request) }) {
        is NetworkResult.Success -> {
            CustomToast.success(context, "发布成功")
            onSuccess()
        }
        is NetworkResult.Error -> { CustomToast.failure(context, result.exception.message ?: "发布失败，请稍后重试") }
    }
    // This runs after either branch, so the flag clears whether publishing succeeded or failed,
    // and only after onSuccess has run.
    isPublishing.value = false
}
