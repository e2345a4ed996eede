package com.fenvovel.mryq.ui.navigation.graph

import android.content.Context
import androidx.navigation.NavHostController
import com.fenvovel.mryq.api.activity.CreateActivityReviewRequest
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import com.fenvovel.mryq.utils.CustomToast
import kotlin.coroutines.cancellation.CancellationException

/**
 * 发布评价（publish_comment 页的 onPublish）：活动走 activities/{id}/reviews，课程走
 * interest/courses/{id}/reviews。评分取「心情 / 趣味 / 性价比」，缺省为 5。
 * 成功后提示并返回上一页；失败只提示。两种结果都会通过 [setSubmitting] 清除提交中标记。
 */
internal suspend fun submitComment(
    contentType: String,
    id: String,
    ratings: Map<String, Int>,
    tags: List<String>,
    content: String,
    images: List<String>,
    location: String?,
    anonymous: Boolean,
    context: Context,
    navController: NavHostController,
    setSubmitting: (Boolean) -> Unit,
) {
    val repository = ActivityRemoteRepository()
    val request = CreateActivityReviewRequest(
        mood_score = ratings["心情"] ?: 5,
        fun_score = ratings["趣味"] ?: 5,
        value_score = ratings["性价比"] ?: 5,
        tags = tags,
        content = content,
        images = images.filter { it.isNotBlank() }.ifEmpty { null },
        anonymous = anonymous,
    )
    val result = try {
        if (contentType == "course") repository.postCourseReview(id, request)
        else repository.postActivityReviewForCurrentUser(id, request)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        NetworkResult.Error(e)
    }
    setSubmitting(false)
    when (result) {
        is NetworkResult.Success -> {
            CustomToast.success(context, "评价发布成功")
            navController.popBackStack()
        }
        is NetworkResult.Error -> CustomToast.failure(context, errorMessage(result).ifBlank { "评价发布失败" })
    }
}
