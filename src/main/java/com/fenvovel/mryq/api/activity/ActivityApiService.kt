/*
 * Declares the Retrofit endpoints for activities, interest courses, reviews, ads and content
 * actions such as like and collect. Retrofit generates the implementation, and each suspend method
 * performs one HTTP call whose parsed body arrives wrapped in ApiResponse. Paths are relative, so
 * they resolve against the base URL of the Retrofit instance that creates this service. Nullable
 * @Query arguments left as null are dropped from the URL, so optional filters can simply be
 * omitted. Endpoints whose reply is not modelled return a raw JsonElement for the caller to read.
 */
package com.fenvovel.mryq.api.activity

import com.google.gson.JsonElement
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.ActivityListData
import com.fenvovel.mryq.model.ActivityReviewListData
import com.fenvovel.mryq.model.AdItem
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.model.CourseCategoryListData
import com.fenvovel.mryq.model.HotInterestCourseListData
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.model.InterestCourseListData
import com.fenvovel.mryq.model.ReviewPresetTagListData
import com.fenvovel.mryq.model.UserCourseListData
import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The interface holds no state and needs no call order. Every paged endpoint starts at page 1 and
 * defaults to 10 or 20 items. Interest-course and user-course paging use nullable Int, so passing
 * null omits page or limit entirely. getNearbyActivities and getNearbyContent hit the same
 * nearby-activities path; the second adds type and returns raw JSON instead of ActivityListData.
 */
interface ActivityApiService {
    /** 获取活动列表 */
    @GET("content/activities")
    suspend fun getActivities(
        @Query("type") type: String? = null,
        @Query("status") status: String? = null,
        @Query("tag_id") tagId: String? = null,
        @Query("channel_id") channelId: String? = null,
        @Query("channel_code") channelCode: String? = null,
        @Query("sort") sort: String? = null,
        @Query("limit") limit: Int = 20,
        @Query("page") page: Int = 1,
        // 只看某位用户发起的活动（个人空间的活动页）
        @Query("organizer_id") organizer_id: String? = null
    ): ApiResponse<ActivityListData>

    /** 获取活动详情 */
    @GET("content/activities/{id}")
    suspend fun getActivityDetail(
        @Path("id") id: String
    ): ApiResponse<ActivityItem>

    /** 获取附近活动 */
    @GET("content/nearby-activities")
    suspend fun getNearbyActivities(
        @Query("lat") lat: String? = null,
        @Query("lng") lng: String? = null,
        @Query("radius") radius: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<ActivityListData>

    /** 获取附近活动/内容 */
    @GET("content/nearby-activities")
    suspend fun getNearbyContent(
        @Query("lat") lat: String?,
        @Query("lng") lng: String?,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10,
        @Query("type") type: String? = null
    ): ApiResponse<JsonElement>

    /** 获取我的活动列表 */
    @GET("content/activities/my")
    suspend fun getMyActivities(
        @Query("user_id") userId: String? = null,
        @Query("filter") filter: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<ActivityListData>

    /** 获取兴趣课列表 */
    @GET("interest/courses")
    suspend fun getInterestCourses(
        @Query("category") category: String? = null,
        @Query("page") page: Int? = 1,
        @Query("limit") limit: Int? = 20
    ): ApiResponse<InterestCourseListData>

    /** 获取热门兴趣课 */
    @GET("interest/courses/hot")
    suspend fun getHotInterestCourses(): ApiResponse<HotInterestCourseListData>

    /** 获取兴趣课分类 */
    @GET("interest/course-categories")
    suspend fun getCourseCategories(): ApiResponse<CourseCategoryListData>

    /** 获取推荐课程 */
    @GET("interest/courses/recommended")
    suspend fun getRecommendedCourses(
        @Query("page") page: Int? = 1,
        @Query("limit") limit: Int? = 20
    ): ApiResponse<HotInterestCourseListData>

    /** 获取活动参与记录 */
    @GET("content/activities/{id}/participation")
    suspend fun getActivityParticipation(
        @Path("id") id: String
    ): ApiResponse<ActivityParticipationData>

    /** 发起报名 */
    @POST("content/activities/{id}/register")
    suspend fun registerActivity(
        @Path("id") id: String,
        @Body body: Map<String, String>
    ): ApiResponse<JsonElement>

    /** 收藏 */
    @POST("content/collect")
    suspend fun collectContent(
        @Body body: Map<String, String>
    ): ApiResponse<JsonElement>

    /** 获取广告 */
    @GET("ads")
    suspend fun getAds(
        @Query("position") position: String? = null
    ): ApiResponse<List<AdItem>>

    /** 获取评价预设标签 */
    @GET("reviews/preset-tags")
    suspend fun getReviewPresetTags(
        @Query("target_type") targetType: String? = null
    ): ApiResponse<ReviewPresetTagListData>

    /** 获取问卷调查详情 */
    @POST("Cwactivitysurvey/detail")
    suspend fun getSurveyDetail(): ApiResponse<JsonElement>

    /** 发起活动/服务 */
    @POST("content/activities")
    suspend fun createActivity(
        @Body body: CreateActivityRequest
    ): ApiResponse<JsonElement>

    /**
     * Sends a PUT to the activity's own path with the same CreateActivityRequest body type that
     * createActivity posts.
     */
    @PUT("content/activities/{id}")
    suspend fun updateActivity(
        @Path("id") id: String,
        @Body body: CreateActivityRequest
    ): ApiResponse<JsonElement>

    /**
     * Unpublishing is a body-less POST to a sub-path of the activity, unlike deleteActivity below,
     * which issues DELETE on the activity path itself.
     */
    @POST("content/activities/{id}/unpublish")
    suspend fun unpublishActivity(
        @Path("id") id: String
    ): ApiResponse<JsonElement>

    /**
     * This DELETE carries no body, so the path id alone identifies the activity, and the reply
     * comes back as unparsed JSON.
     */
    @DELETE("content/activities/{id}")
    suspend fun deleteActivity(
        @Path("id") id: String
    ): ApiResponse<JsonElement>

    /**
     * Pages participants with page and limit query values, defaulting to page 1 of 20 items; for
     * example, page=2 asks the server for the next 20.
     */
    @GET("content/activities/{id}/participants")
    suspend fun getActivityParticipants(
        @Path("id") id: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiResponse<ActivityParticipantListData>

    /**
     * Paid enrolment posts to enroll, while registerActivity posts to register. Both take a flat
     * string-to-string map whose keys the caller chooses.
     */
    @POST("content/activities/{id}/enroll")
    suspend fun enrollPaidActivity(
        @Path("id") id: String,
        @Body body: Map<String, String>
    ): ApiResponse<JsonElement>

    /**
     * Cancels a registration with DELETE on the register sub-path. The id travels in the path and
     * again as the non-null activity_id query parameter, so callers supply it twice.
     */
    @DELETE("content/activities/{id}/register")
    suspend fun cancelActivityRegistration(
        @Path("id") id: String,
        @Query("activity_id") activityId: String
    ): ApiResponse<JsonElement>

    /**
     * Cancels the activity itself with a POST. Like the registration cancel above, it takes the id
     * both as the path segment and as the activity_id query value.
     */
    @POST("content/activities/{id}/cancel")
    suspend fun cancelActivity(
        @Path("id") id: String,
        @Query("activity_id") activityId: String
    ): ApiResponse<JsonElement>

    @POST("content/activities/{id}/photos")
    suspend fun addActivityPhotos(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiResponse<JsonElement>

    /**
     * Reads the activity's photo list, parsed into ActivityPhotoListData, whereas adding photos
     * returns raw JSON.
     */
    @GET("content/activities/{id}/photos")
    suspend fun getActivityPhotos(
        @Path("id") id: String
    ): ApiResponse<ActivityPhotoListData>

    /**
     * Replaces images with a PUT to updateimages using a typed UpdateActivityImagesRequest body.
     * This is separate from addActivityPhotos, which POSTs a loose map to photos.
     */
    @PUT("content/activities/{id}/updateimages")
    suspend fun updateActivityImages(
        @Path("id") id: String,
        @Body body: UpdateActivityImagesRequest
    ): ApiResponse<JsonElement>

    /**
     * Activity reviews page 10 at a time by default. getCourseReviews returns the same
     * ActivityReviewListData shape from the interest-course path.
     */
    @GET("content/activities/{id}/reviews")
    suspend fun getActivityReviews(
        @Path("id") id: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<ActivityReviewListData>

    /**
     * Posts a review as CreateActivityReviewRequest; postCourseReview sends the same body type to
     * the interest-course path.
     */
    @POST("content/activities/{id}/reviews")
    suspend fun postActivityReview(
        @Path("id") id: String,
        @Body body: CreateActivityReviewRequest
    ): ApiResponse<JsonElement>

    /**
     * The Kotlin parameter is named reviewId but fills the {id} placeholder, so it must be a
     * review's id rather than an activity's. Replies come back as CommentListData, paged 10 at a
     * time by default.
     */
    @GET("reviews/{id}/replies")
    suspend fun getReviewReplies(
        @Path("id") reviewId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<CommentListData>

    /**
     * AI 起草兴趣课 / 服务 / 活动，返回 require_id 与草稿。
     */
    @POST("content/activities/ai-draft")
    suspend fun generateActivityAiDraft(
        @Body body: ActivityAiDraftRequest
    ): ApiResponse<ActivityAiDraftData>

    /**
     * 获取我的课程
     * - filter: 课程状态
     */
    @GET("user/courses")
    suspend fun getUserCourses(
        @Query("filter") filter: String? = null,
        @Query("page") page: Int? = 1,
        @Query("limit") limit: Int? = 10
    ): ApiResponse<UserCourseListData>

    /**
     * 兴趣课详情
     */
    @GET("interest/courses/{id}")
    suspend fun getInterestCourseDetail(
        @Path("id") id: String
    ): ApiResponse<InterestCourseItem>

    /**
     * 兴趣课用户评价列表
     */
    @GET("interest/courses/{id}/reviews")
    suspend fun getCourseReviews(
        @Path("id") id: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<ActivityReviewListData>

    /**
     * 兴趣课发表评价
     */
    @POST("interest/courses/{id}/reviews")
    suspend fun postCourseReview(
        @Path("id") id: String,
        @Body body: CreateActivityReviewRequest
    ): ApiResponse<JsonElement>

    /** 点赞 */
    @POST("content/like")
    suspend fun likeContent(@Body body: Map<String, String>): ApiResponse<JsonElement>

    /**
     * 购买兴趣课
     */
    @POST("interest/courses/{id}/purchase")
    suspend fun purchaseCourse(
        @Path("id") id: String,
        @Body body: Map<String, String>
    ): ApiResponse<JsonElement>
}
