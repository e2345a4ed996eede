/*
 * Wraps the activity HTTP service in suspend functions that each hand one service call to the
 * apiCall, apiCallUnit or apiCallNullable helpers inherited from BaseRemoteRepository and return
 * their NetworkResult. Most methods simply forward their arguments. Write calls such as
 * registration, cancellation, creation and liking log the outgoing request and the returned code
 * and message around the call. The lambda then returns the raw response so the helper can turn it
 * into a result. Two methods do more: nearby content is parsed on success, and posting a review
 * first loads the activity detail to decide the organizer flag.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.activity.ActivityAiDraftRequest
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.api.activity.CreateActivityReviewRequest
import com.fenvovel.mryq.api.activity.UpdateActivityImagesRequest
import com.fenvovel.mryq.api.content.NearbyContentListResult
import com.fenvovel.mryq.api.content.NearbyContentParser
import com.fenvovel.mryq.model.canOrganizerReviewEndedActivity
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

/**
 * 活动远程仓库
 */
class ActivityRemoteRepository : BaseRemoteRepository() {
    /**
     * One service instance is created when the repository is built and is shared by every method
     * below.
     */
    private val apiService = NetworkManager.create(ActivityApiService::class.java)

    /**
     * Every filter is nullable and forwarded in this order; with no arguments the call asks for
     * page 1 with 20 items.
     */
    suspend fun getActivities(type: String? = null, status: String? = null, tagId: String? = null, channelId: String? = null, channelCode: String? = null, sort: String? = null, limit: Int = 20, page: Int = 1) =
        apiCall { apiService.getActivities(type, status, tagId, channelId, channelCode, sort, limit, page) }

    suspend fun generateActivityAiDraft(des: String, requireId: String? = null) =
        apiCall { apiService.generateActivityAiDraft(ActivityAiDraftRequest(des, requireId)) }

    suspend fun getNearbyActivities(lat: String? = null, lng: String? = null, radius: String? = null, page: Int = 1, limit: Int = 10) =
        apiCall { apiService.getNearbyActivities(lat, lng, radius, page, limit) }

    /**
     * Typed as NetworkResult of NearbyContentListResult because only the success branch is
     * rewritten.
     */
    suspend fun getNearbyContent(
        lat: String,
        lng: String,
        page: Int = 1,
        limit: Int = 10,
        type: String? = null
    ): NetworkResult<NearbyContentListResult> = apiCall { apiService.getNearbyContent(lat, lng, page, limit, type) }.let { result ->
        when (result) {
            is NetworkResult.Success -> NetworkResult.Success(NearbyContentParser.parse(result.data))
            is NetworkResult.Error -> result
        }
    }

    suspend fun getActivityDetail(id: String) = apiCall { apiService.getActivityDetail(id) }

    suspend fun getActivityParticipation(id: String) =
        apiCall { apiService.getActivityParticipation(id) }

    suspend fun getInterestCourses(category: String? = null, page: Int? = 1, limit: Int? = 20) =
        apiCall { apiService.getInterestCourses(category, page, limit) }

    suspend fun getHotInterestCourses() =
        apiCall { apiService.getHotInterestCourses() }

    suspend fun getReviewPresetTags(targetType: String? = null) =
        apiCall { apiService.getReviewPresetTags(targetType) }

    suspend fun getRecommendedCourses(page: Int? = 1, limit: Int? = 20) =
        apiCall { apiService.getRecommendedCourses(page, limit) }

    suspend fun getUserCourses(filter: String? = null, page: Int? = 1, limit: Int? = 10) =
        apiCall { apiService.getUserCourses(filter, page, limit) }

    suspend fun getInterestCourseDetail(id: String) =
        apiCall { apiService.getInterestCourseDetail(id) }

    suspend fun registerActivity(id: String, body: Map<String, String>? = null): NetworkResult<Unit> {
        // A null body becomes an empty map, so the service always receives a map even when the
        // caller passes nothing.
        val emptyBody = body ?: emptyMap()
        android.util.Log.d("ActivityRemoteRepository", "发送报名请求，活动ID: $id, body: $emptyBody")
        return apiCallUnit { 
            val response = apiService.registerActivity(id, emptyBody)
            android.util.Log.d("ActivityRemoteRepository", "报名请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun cancelActivityRegistration(id: String): NetworkResult<Unit> {
        android.util.Log.d("ActivityRemoteRepository", "发送取消报名请求，活动ID: $id")
        return apiCallUnit { 
            // The same activity id is passed for both service parameters.
            val response = apiService.cancelActivityRegistration(id, id)
            android.util.Log.d("ActivityRemoteRepository", "取消报名请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun cancelActivity(id: String): NetworkResult<Unit> {
        android.util.Log.d("ActivityRemoteRepository", "发送取消活动请求，活动ID: $id")
        return apiCallUnit {
            // As with registration cancellation, the id fills both service parameters.
            val response = apiService.cancelActivity(id, id)
            android.util.Log.d("ActivityRemoteRepository", "取消活动请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun deleteActivity(id: String): NetworkResult<Unit> {
        android.util.Log.d("ActivityRemoteRepository", "发送删除活动请求，活动ID: $id")
        return apiCallUnit {
            val response = apiService.deleteActivity(id)
            android.util.Log.d("ActivityRemoteRepository", "删除活动请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun unpublishActivity(id: String): NetworkResult<Unit> {
        android.util.Log.d("ActivityRemoteRepository", "发送下架活动请求，活动ID: $id")
        return apiCallUnit {
            val response = apiService.unpublishActivity(id)
            android.util.Log.d("ActivityRemoteRepository", "下架活动请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun getActivityParticipants(id: String, page: Int = 1, limit: Int = 20) =
        apiCall { apiService.getActivityParticipants(id, page, limit) }

    suspend fun getActivityPhotos(id: String) =
        apiCall { apiService.getActivityPhotos(id) }

    suspend fun addActivityPhotos(id: String, images: List<String>) =
        apiCallUnit { apiService.addActivityPhotos(id, mapOf("images" to images)) }

    suspend fun updateActivityImages(id: String, images: List<String>) =
        apiCallUnit { apiService.updateActivityImages(id, UpdateActivityImagesRequest(images.filter { !it.isBlank() })) }

    suspend fun enrollPaidActivity(id: String, body: Map<String, String>? = null): NetworkResult<Unit> {
        // Same null-to-empty-map rule as registerActivity, keeping paid enrollment's body
        // non-null.
        val emptyBody = body ?: emptyMap()
        android.util.Log.d("ActivityRemoteRepository", "发送付费报名请求，活动ID: $id, body: $emptyBody")
        return apiCallUnit { 
            val response = apiService.enrollPaidActivity(id, emptyBody)
            android.util.Log.d("ActivityRemoteRepository", "付费报名请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun createActivity(request: CreateActivityRequest): NetworkResult<out com.google.gson.JsonElement?> {
        android.util.Log.d("ActivityRemoteRepository", "发送创建活动请求: $request")
        // The nullable variant is used here, so a successful creation may carry a null
        // JsonElement, and callers must handle that before reading any returned data.
        return apiCallNullable { 
            val response = apiService.createActivity(request)
            android.util.Log.d("ActivityRemoteRepository", "创建活动请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun updateActivity(id: String, request: CreateActivityRequest): NetworkResult<Unit> {
        android.util.Log.d("ActivityRemoteRepository", "发送修改活动请求, ID: $id, request: $request")
        return apiCallUnit { 
            val response = apiService.updateActivity(id, request)
            android.util.Log.d("ActivityRemoteRepository", "修改活动请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun getAds(position: String? = null) =
        apiCall { apiService.getAds(position) }

    suspend fun getMyActivities(filter: String? = null, page: Int = 1, limit: Int = 10) =
        apiCall { apiService.getMyActivities(null, filter, page, limit) }

    suspend fun likeContent(action: String, contentType: String, contentId: String): NetworkResult<Unit> {
        // The body uses the snake_case keys content_type and content_id, so the Kotlin parameter
        // names do not match what is sent.
        val body = mapOf("action" to action, "content_type" to contentType, "content_id" to contentId)
        android.util.Log.d("ActivityRemoteRepository", "发送点赞请求: $body")
        return apiCallUnit { 
            val response = apiService.likeContent(body)
            android.util.Log.d("ActivityRemoteRepository", "点赞请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun collectContent(action: String, contentType: String, contentId: String): NetworkResult<Unit> {
        // Built with the same three keys as the like request; only the service endpoint differs.
        val body = mapOf("action" to action, "content_type" to contentType, "content_id" to contentId)
        android.util.Log.d("ActivityRemoteRepository", "发送收藏请求: $body")
        return apiCallUnit { 
            val response = apiService.collectContent(body)
            android.util.Log.d("ActivityRemoteRepository", "收藏请求返回: code=${response.code}, message=${response.message}")
            response
        }
    }

    suspend fun getActivityReviews(activityId: String, page: Int = 1, limit: Int = 10) =
        apiCall { apiService.getActivityReviews(activityId, page, limit) }

    suspend fun getCourseReviews(courseId: String, page: Int = 1, limit: Int = 10) =
        apiCall { apiService.getCourseReviews(courseId, page, limit) }

    suspend fun postActivityReview(activityId: String, request: CreateActivityReviewRequest) =
        apiCallUnit { apiService.postActivityReview(activityId, request) }

    /**
     * Runs two requests in sequence: the detail fetch, then the review post.
     */
    suspend fun postActivityReviewForCurrentUser(activityId: String, request: CreateActivityReviewRequest) =
        getActivityDetail(activityId).let { detailResult ->
            val activity = when (detailResult) {
                is NetworkResult.Success -> detailResult.data
                else -> null
            }
            // Comparing with true treats a missing activity, whether from an error or a failed
            // fetch, as false, so the flag is added only when the detail loaded and the extension
            // returned true.
            val allowOrganizerBadge = activity?.canOrganizerReviewEndedActivity() == true
            // The flag is only ever set to true here, never cleared, so a request that already
            // carries is_organizer = true is sent as is.
            val reviewRequest = if (allowOrganizerBadge) {
                // copy leaves every other field of the caller's request as it was and changes only
                // is_organizer.
                request.copy(is_organizer = true)
            } else {
                request
            }
            // The result of this post, not the detail fetch, is what the method returns.
            postActivityReview(activityId, reviewRequest)
        }

    suspend fun postCourseReview(courseId: String, request: CreateActivityReviewRequest) =
        apiCallUnit { apiService.postCourseReview(courseId, request) }

    suspend fun getReviewReplies(reviewId: String, page: Int = 1, limit: Int = 10) =
        apiCall { apiService.getReviewReplies(reviewId, page, limit) }
}
