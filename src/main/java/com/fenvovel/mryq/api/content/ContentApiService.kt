/*
 * Declares the Retrofit calls for moments, topics, comments, likes, collects and gala programs,
 * plus extension helpers that turn loosely filled server records into values the screens can use.
 * Most helpers choose the first non-blank value from a fixed order of duplicate fields, such as
 * creator, author, flat fields and then participants. Several helpers read the logged-in user's
 * id, nickname and avatar from AuthStorage, so their results change with the signed-in account.
 * Body-bearing interface functions build a request body and delegate to one annotated call, so all
 * of them hit that call's path.
 */
package com.fenvovel.mryq.api.content

import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.CommentCreateRequest
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiException
import com.fenvovel.mryq.network.ApiResponse
import com.fenvovel.mryq.network.isApiSuccessCode
import com.fenvovel.mryq.ui.feature.video.VideoCommentCreateRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit API for moments, topics, comments, likes, collects and the spring festival gala.
 * Paths have no leading slash and resolve against ApiEnvironment.baseUrl(). Every comment of a
 * content item lives under content/{content_type}/{content_id}/comments (types as
 * ContentRemoteRepository.normalizeCommentContentType gives them: article, video, sf_program,
 * activity, course, topic), so the topic and activity endpoints are that path with the type fixed.
 * Several page-size names (size, pageSize, limit) all go out as page_size; null ones are dropped.
 * Functions with a body are aliases that call an annotated function, so they share its path.
 */
interface ContentApiService {

    // ── Moments and topics ───────────────────────────────────────────

    /** GET /content/moments, userId=…, page, limit */
    @GET("content/moments")
    suspend fun getContentList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("user_id") userId: String? = null
    ): ApiResponse<MomentListResponse>

    /** Same list as getContentList, one user's moments. */
    suspend fun getMoments(userId: String, page: Int, pageSize: Int): ApiResponse<MomentListResponse> =
        getContentList(page = page, limit = pageSize, userId = userId)

    /** 附近动态 */
    @GET("content/moments/nearby")
    suspend fun getNearbyMoments(
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
        @Query("lat") lat: String?,
        @Query("lng") lng: String?
    ): ApiResponse<UserFeedResponse>

    /**
     * Takes coordinates before paging and forwards to getNearbyMoments; a null lat or lng is left
     * out of the query.
     */
    suspend fun getNearbyFeeds(lat: String?, lng: String?, page: Int, pageSize: Int): ApiResponse<UserFeedResponse> =
        getNearbyMoments(page, pageSize, lat, lng)

    /** Nearby moments, optionally around one of the user's saved locations. */
    @GET("content/moments/nearby")
    suspend fun getUserFeeds(
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
        @Query("location_id") location_id: String? = null,
        @Query("lat") latitude: String? = null,
        @Query("lng") longitude: String? = null
    ): ApiResponse<UserFeedResponse>

    /**
     * Posts to the same path that getContentList reads, and the reply carries the created feed
     * item.
     */
    @POST("content/moments")
    suspend fun createMoment(@Body request: CreateMomentRequest): ApiResponse<FeedItemData>

    /** DELETE /content/moments/$momentId */
    @DELETE("content/moments/{moment_id}")
    suspend fun deleteMoment(@Path("moment_id") momentId: String): ApiResponse<Any?>

    /**
     * Topic posts, filtered by topic, author (uid) or tag category; limit and pageSize are two
     * names for the page size.
     */
    @GET("content/topics")
    suspend fun getTopics(
        @Query("topic_id") topicId: String? = null,
        @Query("sort") sort: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int? = null,
        @Query("page_size") limit: Int? = null,
        @Query("uid") uid: String? = null,
        @Query("category_id") categoryId: String? = null
    ): ApiResponse<TopicListResponse>

    /**
     * Only pageSize is passed and limit stays null, so one page_size goes out; setting both would
     * put page_size into the query twice.
     */
    suspend fun getMyTopics(userId: String, page: Int, pageSize: Int): ApiResponse<TopicListResponse> =
        getTopics(page = page, pageSize = pageSize, uid = userId)

    /**
     * The single topic post is read from its id path segment.
     */
    @GET("content/topics/{topic_id}")
    suspend fun getTopicDetail(@Path("topic_id") topicId: String): ApiResponse<TopicDetail>

    /**
     * The reply data is untyped, so callers cannot read the created topic from it.
     */
    @POST("content/topics")
    suspend fun createTopic(@Body request: CreateTopicRequest): ApiResponse<Any?>

    /** DELETE /content/topics/$topicId */
    @DELETE("content/topics/{topic_id}")
    suspend fun deleteTopic(@Path("topic_id") topicId: String): ApiResponse<Any?>

    /** 热门话题，period: day / week / month */
    @GET("content/topics/hot")
    suspend fun getHotTopics(
        @Query("period") period: String = "week",
        @Query("page") page: Int = 1,
        @Query("page_size") size: Int = 10
    ): ApiResponse<HotTopicListResponse>

    /**
     * Sends no query at all, so the server's own period and paging apply, whereas getHotTopics
     * always sends its defaults (week, 1, 10).
     */
    @GET("content/topics/hot")
    suspend fun getHotTopicList(): ApiResponse<HotTopicListResponse>

    /**
     * Identical request to getHotTopicList.
     */
    @GET("content/topics/hot")
    suspend fun getTopicList(): ApiResponse<HotTopicListResponse>

    /** 生成分享文案 */
    @POST("content/share-content")
    suspend fun generateShareContent(@Body request: GenerateShareContentRequest): ApiResponse<GenerateShareContentResponse>

    // ── Comments ─────────────────────────────────────────────────────

    @GET("content/{content_type}/{content_id}/comments")
    suspend fun getCommentsForContent(
        @Path("content_type") contentType: String,
        @Path("content_id") contentId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") size: Int? = null,
        @Query("page_size") pageSize: Int? = null
    ): ApiResponse<CommentListData>

    /**
     * Same request as getCommentsForContent; size and pageSize both become page_size, so pass at
     * most one.
     */
    @GET("content/{content_type}/{content_id}/comments")
    suspend fun getContentComments(
        @Path("content_type") targetType: String,
        @Path("content_id") targetId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") size: Int? = null,
        @Query("page_size") pageSize: Int? = null
    ): ApiResponse<CommentListData>

    /**
     * page_size is always sent here, 20 unless given.
     */
    @GET("content/{content_type}/{content_id}/comments")
    suspend fun getCourseComments(
        @Path("content_type") contentType: String,
        @Path("content_id") targetId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<CommentListData>

    /**
     * Only page is sent, so the server picks the page size.
     */
    @GET("content/{content_type}/{content_id}/comments")
    suspend fun getCommentList(
        @Path("content_type") type: String,
        @Path("content_id") id: String,
        @Query("page") page: Int = 1
    ): ApiResponse<CommentListData>

    /**
     * Both page and page_size are required and always sent.
     */
    @GET("content/{content_type}/{content_id}/comments")
    suspend fun getComments(
        @Path("content_type") type: String,
        @Path("content_id") id: String,
        @Query("page") page: Int,
        @Query("page_size") size: Int
    ): ApiResponse<CommentListData>

    /** The same list read as records, sorted (hot / new). */
    @GET("content/{content_type}/{content_id}/comments")
    suspend fun getComments(
        @Path("content_id") targetId: String,
        @Path("content_type") targetType: String,
        @Query("page") page: Int,
        @Query("page_size") limit: Int,
        @Query("sort") sort: String
    ): ApiResponse<CommentRecordsPage>

    /** The same list read without unwrapping, as commentPage. */
    @GET("content/{content_type}/{content_id}/comments")
    suspend fun getAllComments(
        @Path("content_type") contentType: String,
        @Path("content_id") contentId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") size: Int = 20
    ): CommentPageResponse

    /**
     * Returns the same CommentListData shape as the generic comment list.
     */
    @GET("content/topic/{topic_id}/comments")
    suspend fun getTopicComments(
        @Path("topic_id") topicId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") size: Int? = null,
        @Query("page_size") pageSize: Int? = null
    ): ApiResponse<CommentListData>

    /**
     * Replies are addressed by the parent comment's id alone, with no content type.
     */
    @GET("content/comments/{comment_id}/replies")
    suspend fun getCommentReplies(
        @Path("comment_id") commentId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") limit: Int = 20
    ): ApiResponse<CommentListData>

    /**
     * The body-bearing comment helpers below (sendComment, publishComment, postComment,
     * createComment) all end here; the second PostCommentBody argument carries the comment being
     * answered.
     */
    @POST("content/{content_type}/{content_id}/comments")
    suspend fun postCommentForContent(
        @Path("content_type") contentType: String,
        @Path("content_id") contentId: String,
        @Body body: PostCommentBody
    ): ApiResponse<CommentItem>

    /**
     * Same path and body as postTopicComment.
     */
    @POST("content/topic/{topic_id}/comments")
    suspend fun postTopicPostComment(
        @Path("topic_id") topicPostId: String,
        @Body body: PostCommentBody
    ): ApiResponse<CommentItem>

    /**
     * Posts to the topic path with the content type fixed.
     */
    @POST("content/topic/{topic_id}/comments")
    suspend fun postTopicComment(
        @Path("topic_id") topicId: String,
        @Body body: PostCommentBody
    ): ApiResponse<CommentItem>

    /**
     * Posts to the activity path with the content type fixed.
     */
    @POST("content/activity/{activity_id}/comments")
    suspend fun postActivityComment(
        @Path("activity_id") activityId: String,
        @Body body: PostCommentBody
    ): ApiResponse<CommentItem>

    /**
     * Same path as postCommentForContent, but it sends a CommentCreateRequest body instead.
     */
    @POST("content/{content_type}/{content_id}/comments")
    suspend fun commentContent(
        @Path("content_type") contentType: String,
        @Path("content_id") targetId: String,
        @Body request: CommentCreateRequest
    ): ApiResponse<CommentItem>

    /** The reply is read as is: HTTP status plus the envelope's code (0 on success). */
    @POST("content/{content_type}/{content_id}/comments")
    suspend fun createVideoComment(
        @Path("content_id") contentId: String,
        @Body body: VideoCommentCreateRequest,
        @Path("content_type") contentType: String
    ): Response<ApiResponse<VideoCommentItem>>

    /** The video comment sheet's pages, read as is like createVideoComment. */
    @GET("content/{content_type}/{content_id}/comments")
    suspend fun getVideoComments(
        @Path("content_type") contentType: String,
        @Path("content_id") contentId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int = 20
    ): Response<ApiResponse<com.fenvovel.mryq.ui.feature.video.VideoCommentPage>>

    /** One endpoint for every type; the target is in the body. */
    @POST("content/comments")
    suspend fun postContentComment(@Body request: PostCommentRequest): ApiResponse<CommentItem>

    /**
     * Same endpoint as postContentComment, with a CommentSubmitRequest body.
     */
    @POST("content/comments")
    suspend fun submitComment(@Body request: CommentSubmitRequest): ApiResponse<CommentItem>

    /**
     * The reply is posted under the parent comment's id, not under the content.
     */
    @POST("content/comments/{comment_id}/replies")
    suspend fun replyToComment(
        @Path("comment_id") commentId: String,
        @Body body: PostCommentBody
    ): ApiResponse<CommentItem>

    /**
     * Wraps plain text into a body without a second argument.
     */
    suspend fun replyToComment(commentId: String, content: String): ApiResponse<CommentItem> =
        replyToComment(commentId, PostCommentBody(content))

    /**
     * parentId is forwarded as the body's second field, so a null value posts a comment that does
     * not answer another one.
     */
    suspend fun sendComment(type: String, id: String, content: String, parentId: String?): ApiResponse<CommentItem> =
        postCommentForContent(type, id, PostCommentBody(content, parentId))

    /**
     * Same as sendComment, with the reply target defaulting to null.
     */
    suspend fun publishComment(
        commentContentType: String,
        contentId: String,
        content: String,
        replyToCommentId: String? = null
    ): ApiResponse<CommentItem> =
        postCommentForContent(commentContentType, contentId, PostCommentBody(content, replyToCommentId))

    /**
     * Builds the body from the content only.
     */
    suspend fun postComment(contentType: String, contentId: String, content: String): ApiResponse<CommentItem> =
        postCommentForContent(contentType, contentId, PostCommentBody(content))

    /** Returns the created comment itself; a failed reply throws. */
    suspend fun createComment(
        type: String,
        contentId: String,
        content: String,
        rootId: String? = null,
        replyCommentId: String? = null
    ): CommentItem {
        // replyCommentId wins over rootId: rootId "r1" with replyCommentId null sends "r1", and
        // when both are set, only replyCommentId is sent.
        val response = postCommentForContent(type, contentId, PostCommentBody(content, replyCommentId ?: rootId))
        // Any code that isApiSuccessCode rejects becomes an ApiException, using the server message
        // or a fixed fallback text.
        if (!isApiSuccessCode(response.code)) {
            throw ApiException(response.code, response.message ?: "发送评论失败")
        }
        return response.data
    }

    // ── Comment likes ────────────────────────────────────────────────

    /** action: like / unlike */
    @POST("content/comments/{comment_id}/like")
    suspend fun likeComment(
        @Path("comment_id") commentId: String,
        @Body body: LikeCommentRequest
    ): ApiResponse<CommentLikeData>

    /**
     * Always sends action like, whatever the current state.
     */
    suspend fun likeComment(commentId: String): ApiResponse<CommentLikeData> =
        likeComment(commentId, LikeCommentRequest("like"))

    /**
     * Always sends action unlike.
     */
    suspend fun unlikeComment(commentId: String): ApiResponse<CommentLikeData> =
        likeComment(commentId, LikeCommentRequest("unlike"))

    /**
     * nextLiked true sends like and false sends unlike.
     */
    suspend fun likeComment(commentId: String, nextLiked: Boolean): ApiResponse<CommentLikeData> =
        likeComment(commentId, LikeCommentRequest(if (nextLiked) "like" else "unlike"))

    /** Without a body the server toggles the like. */
    @POST("content/comments/{comment_id}/like")
    suspend fun commentLike(@Path("comment_id") commentId: String): ApiResponse<CommentLikeData>

    /**
     * Same bodiless toggle as commentLike.
     */
    @POST("content/comments/{comment_id}/like")
    suspend fun likeCourseComment(@Path("comment_id") commentId: String): ApiResponse<CommentLikeData>

    /**
     * Same toggle, read as a CommentLikeToggleResponse without the ApiResponse envelope.
     */
    @POST("content/comments/{comment_id}/like")
    suspend fun toggleCommentLike(@Path("comment_id") commentId: String): CommentLikeToggleResponse

    /**
     * Same toggle, wrapped in Response so the caller can also see the HTTP status.
     */
    @POST("content/comments/{comment_id}/like")
    suspend fun toggleHomeCommentLike(@Path("comment_id") commentId: String): Response<ApiResponse<CommentLikeData>>

    // ── Likes, collects and favorites ────────────────────────────────

    /** POST /content/like body: action, content_type, content_id */
    @POST("content/like")
    suspend fun likeContent(@Body request: LikeContentRequest): ApiResponse<Any>

    /**
     * Same endpoint as likeContent, with a LikeRequest body.
     */
    @POST("content/like")
    suspend fun like(@Body request: LikeRequest): ApiResponse<Any>

    @HTTP(method = "DELETE", path = "content/like/{content_id}", hasBody = true)
    suspend fun unlike(
        @Path("content_id") contentId: String,
        @Body request: UnlikeTargetRequest
    ): ApiResponse<Any>

    /** POST /content/collect body: action, content_type, content_id */
    @POST("content/collect")
    suspend fun collectContent(@Body request: CollectContentRequest): ApiResponse<Any>

    /**
     * Same endpoint as collectContent, with a CollectRequest body.
     */
    @POST("content/collect")
    suspend fun collect(@Body request: CollectRequest): ApiResponse<Any>

    @HTTP(method = "DELETE", path = "content/collect/{content_id}", hasBody = true)
    suspend fun uncollect(
        @Path("content_id") contentId: String,
        @Body request: UncollectTargetRequest
    ): ApiResponse<Any>

    /**
     * Only the id goes out, with no body and no content type.
     */
    @POST("content/collect/{content_id}")
    suspend fun favoriteContent(@Path("content_id") id: String): ApiResponse<Any>

    /**
     * Removes the collect by id alone, with no body.
     */
    @DELETE("content/collect/{content_id}")
    suspend fun unfavoriteContent(@Path("content_id") id: String): ApiResponse<Any>

    /** GET content/combined-following */
    @GET("content/combined-following")
    suspend fun getCombinedFollowing(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<ProgramListResponse>

    // ── Spring festival gala ─────────────────────────────────────────

    /** The seed keeps one random order across the pages of a refresh. */
    @GET("content/spring-festival/programs")
    suspend fun getSpringFestivalPrograms(
        @Query("category") category: String? = null,
        @Query("sort") sort: String? = null,
        @Query("date_sort") dateSort: String? = null,
        @Query("province") province: String? = null,
        @Query("city") city: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("seed") seed: String? = null
    ): ApiResponse<ProgramListResponse>

    /**
     * Leaves every filter null so it is dropped, and sends page, pageSize and seed; reusing one
     * seed keeps later pages in the same order.
     */
    suspend fun getSpringFestivalProgramsRandom(page: Int, pageSize: Int, seed: String?): ApiResponse<ProgramListResponse> =
        getSpringFestivalPrograms(page = page, pageSize = pageSize, seed = seed)

    /**
     * Reads one program by its id.
     */
    @GET("content/spring-festival/programs/{program_id}")
    suspend fun getSpringFestivalProgramDetail(@Path("program_id") programId: String): ApiResponse<ProgramItem>

    /**
     * The participants list pages 50 at a time unless told otherwise.
     */
    @GET("content/spring-festival/programs/{program_id}/participants")
    suspend fun getSpringFestivalProgramParticipants(
        @Path("program_id") uniqueid: String,
        @Query("page") page: Int = 1,
        @Query("page_size") limit: Int = 50
    ): ApiResponse<ProgramParticipantsData>

    /**
     * Takes no parameters.
     */
    @GET("content/spring-festival/categories")
    suspend fun getSpringFestivalCategories(): ApiResponse<SpringFestivalCategoryListData>

    /**
     * The reply carries the created ProgramItem.
     */
    @POST("content/spring-festival/programs")
    suspend fun createSpringFestivalProgram(@Body request: CreateSpringFestivalProgramRequest): ApiResponse<ProgramItem>

    /**
     * limit and pageSize both map to page_size, so pass at most one; if both are null, no page
     * size is sent.
     */
    @GET("content/spring-festival/programs/my-created")
    suspend fun getMyCreatedSpringFestivalPrograms(
        @Query("page") page: Int = 1,
        @Query("page_size") limit: Int? = null,
        @Query("page_size") pageSize: Int? = null
    ): ApiResponse<ProgramListResponse>

    /**
     * Same path as getMyCreatedSpringFestivalPrograms, but page_size is always sent, 20 unless
     * given.
     */
    @GET("content/spring-festival/programs/my-created")
    suspend fun getMySpringGalaPrograms(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<ProgramListResponse>

    /**
     * Lists the programs the user joined, 20 per page by default.
     */
    @GET("content/spring-festival/programs/my-joined")
    suspend fun getMyJoinedSpringFestivalPrograms(
        @Query("page") page: Int = 1,
        @Query("page_size") limit: Int = 20
    ): ApiResponse<ProgramListResponse>

    /** The user's own programs in every status. */
    @GET("content/spring-festival/programs/my")
    suspend fun getUserSpringFestivalPrograms(
        @Query("page") page: Int = 1,
        @Query("page_size") limit: Int = 20
    ): ApiResponse<ProgramListResponse>

    /**
     * Same request as getUserSpringFestivalPrograms.
     */
    @GET("content/spring-festival/programs/my")
    suspend fun getMySpringGalaProgramsByStatus(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<ProgramListResponse>

    /** 点赞即投票 */
    @POST("content/spring-festival/programs/{program_id}/vote")
    suspend fun likeSpringFestivalProgram(@Path("program_id") programId: String): ApiResponse<VoteResponse>

    /**
     * Same vote endpoint as likeSpringFestivalProgram.
     */
    @POST("content/spring-festival/programs/{program_id}/vote")
    suspend fun voteSpringFestivalProgram(@Path("program_id") programId: String): ApiResponse<VoteResponse>

    /**
     * POST adds and the DELETE below removes on the same path.
     */
    @POST("content/spring-festival/programs/{program_id}/favorite")
    suspend fun favoriteSpringFestivalProgram(@Path("program_id") programId: String): ApiResponse<Any>

    /**
     * Removes the favorite on the same path that the POST above adds to.
     */
    @DELETE("content/spring-festival/programs/{program_id}/favorite")
    suspend fun unfavoriteSpringFestivalProgram(@Path("program_id") programId: String): ApiResponse<Any>

    /** action: like / unlike / favorite / unfavorite */
    @POST("content/spring-festival/programs/{program_id}/interaction")
    suspend fun toggleSpringFestivalInteraction(
        @Path("program_id") programId: String,
        @Query("action") action: String
    ): ApiResponse<SpringFestivalInteractionResult>
}

/**
 * Each candidate is trimmed before the blank check: nickname "  " with title "Host" gives "Host",
 * and null results when all three are blank or null.
 */
fun ProgramParticipant.displayName(): String? =
    sequenceOf(nickname, title, user_id)
        .mapNotNull { it?.trim() }
        .firstOrNull { it.isNotBlank() }

/**
 * The item's own trimmed id wins; otherwise the first participant with a non-blank program_id
 * supplies it; otherwise the result is an empty string.
 */
fun ProgramItem.resolvedProgramId(): String {
    id.trim().takeIf { it.isNotBlank() }?.let { return it }
    return participants.orEmpty()
        .mapNotNull { it.program_id?.trim()?.takeIf { id -> id.isNotBlank() } }
        .firstOrNull()
        .orEmpty()
}

/**
 * Returns a copy whose id is the resolved id, or the original id when nothing resolves, and whose
 * null is_voted becomes false.
 */
fun ProgramItem.normalizeFollowingFeedItem(): ProgramItem {
    val realId = resolvedProgramId()
    return copy(
        id = realId.ifBlank { id },
        is_voted = is_voted == true,
        creator = creator ?: run {
            // A creator is built from the flat user fields only when it is missing and at least
            // one of nickname, avatar or user_id has text.
            if (nickname.isNullOrBlank() && avatar.isNullOrBlank() && user_id.isNullOrBlank()) {
                null
            } else {
                ProgramCreator(user_id, nickname, avatar, is_following)
            }
        },
    )
}

/**
 * Normalizes each item first and then keeps only those with a non-blank video_url and a resolvable
 * id, so every returned item is already normalized.
 */
fun List<ProgramItem>.normalizePlayablePrograms(): List<ProgramItem> =
    map { it.normalizeFollowingFeedItem() }
        .filter { program ->
            program.video_url?.isNotBlank() == true && program.resolvedProgramId().isNotBlank()
        }

/**
 * Takes the largest of the three counters, with a null vote_count counting as 0: like_count 3,
 * votes 7 and vote_count null give 7.
 */
fun ProgramItem.resolvedLikeCount(): Int =
    listOf(
        like_count,
        votes,
        vote_count ?: 0,
    ).maxOrNull() ?: 0

/**
 * A null comment_count gives 0.
 */
fun ProgramItem.resolvedCommentCount(): Int =
    comment_count ?: 0

/**
 * Strips every "ID:" case-insensitively, then trims: " id:42 " gives "42", and null gives an empty
 * string.
 */
private fun normalizeProgramUserId(userId: String?): String =
    userId?.replace("ID:", "", ignoreCase = true)?.trim().orEmpty()

/**
 * Matches the role after trim and lowercase, so " Host " counts; the result is null when there are
 * no participants or none has a matching role.
 */
private fun ProgramItem.participantCreator(): ProgramParticipant? =
    participants?.firstOrNull { participant ->
        when (participant.role?.trim()?.lowercase()) {
            "initiator", "host", "owner", "creator" -> true
            else -> false
        }
    }

/**
 * The blank check runs before the trim; the order is creator, author, flat author_avatar, flat
 * avatar, then the initiating participant.
 */
fun ProgramItem.resolvedCreatorAvatar(): String? =
    listOfNotNull(
        creator?.avatar,
        author?.avatar,
        author_avatar,
        avatar,
        participantCreator()?.avatar,
    ).firstOrNull { it.isNotBlank() }?.trim()

/**
 * The first non-null flag wins even if it is false, so creator false hides a later is_following
 * true; the result is false when all are null.
 */
fun ProgramItem.resolvedIsFollowingCreator(): Boolean =
    listOfNotNull(
        creator?.is_following,
        author?.is_following,
        is_following,
        is_following_publisher,
    ).firstOrNull() ?: false

/**
 * Uses the same field order as resolvedCreatorAvatar for id and nickname, and unlike
 * resolvedIsFollowingCreator, it leaves is_following null when no flag is set.
 */
fun ProgramItem.resolvedCreator(): ProgramCreator =
    ProgramCreator(
        user_id = listOfNotNull(
            creator?.user_id,
            author?.user_id,
            user_id,
            author_id,
            participantCreator()?.user_id,
        ).firstOrNull { it.isNotBlank() }?.trim(),
        nickname = listOfNotNull(
            creator?.nickname,
            author?.nickname,
            nickname,
            author_name,
            participantCreator()?.nickname,
        ).firstOrNull { it.isNotBlank() }?.trim(),
        avatar = resolvedCreatorAvatar(),
        is_following = listOfNotNull(
            creator?.is_following,
            author?.is_following,
            is_following,
            is_following_publisher,
        ).firstOrNull(),
    )

/**
 * Fills the creator, author and flat identity fields from whichever source has data. The
 * forceOwnProfile and preferCurrentUser flags make the logged-in user's profile act as a last
 * resort.
 */
fun ProgramItem.withCreatorInfoFallback(
    forceOwnProfile: Boolean = false,
    preferCurrentUser: Boolean = false,
): ProgramItem {
    val participantCreator = participantCreator()
    // Normalized so that "ID:42" in storage matches a program's "42".
    val currentUserId = normalizeProgramUserId(AuthStorage.userId)
    // The first non-blank id is picked before normalization, so only that one candidate is
    // compared with the current user.
    val candidateUserId = normalizeProgramUserId(
        listOfNotNull(
            creator?.user_id,
            author?.user_id,
            user_id,
            author_id,
            participantCreator?.user_id,
        ).firstOrNull { it.isNotBlank() },
    )
    // The logged-in user's profile data is only used as a fallback for their own programs.
    val isSameUser = forceOwnProfile || preferCurrentUser ||
        (currentUserId.isNotBlank() && candidateUserId.isNotBlank() && currentUserId == candidateUserId)

    // AuthStorage.nickname sits last in the list, so it appears only when every program field is
    // blank and isSameUser holds.
    val creatorName = listOfNotNull(
        creator?.nickname,
        author?.nickname,
        nickname,
        author_name,
        participantCreator?.nickname,
        if (isSameUser) AuthStorage.nickname else null,
    ).firstOrNull { it.isNotBlank() }?.trim()

    val creatorAvatar = listOfNotNull(
        creator?.avatar,
        author?.avatar,
        author_avatar,
        avatar,
        participantCreator?.avatar,
        if (isSameUser) AuthStorage.avatar else null,
    ).firstOrNull { it.isNotBlank() }?.trim()

    // This id is trimmed but not normalized, so an "ID:" prefix stays; normalization only applies
    // to the sameness check above.
    val creatorUserId = listOfNotNull(
        creator?.user_id,
        author?.user_id,
        user_id,
        author_id,
        participantCreator?.user_id,
        if (isSameUser) AuthStorage.userId else null,
    ).firstOrNull { it.isNotBlank() }?.trim()

    // With no name, avatar or id from any source, the item is returned untouched.
    if (
        creatorName.isNullOrBlank() &&
        creatorAvatar.isNullOrBlank() &&
        creatorUserId.isNullOrBlank()
    ) {
        return this
    }

    // is_following comes from creator, then author, then the flat flag; participants and
    // is_following_publisher are not consulted.
    val mergedCreator = ProgramCreator(
        user_id = creatorUserId,
        nickname = creatorName,
        avatar = creatorAvatar,
        is_following = creator?.is_following ?: author?.is_following ?: is_following,
    )
    // An existing author keeps its other fields and takes the merged identity; with no author, the
    // merged creator object itself becomes the author.
    val mergedAuthor = author?.copy(
        user_id = mergedCreator.user_id,
        nickname = mergedCreator.nickname,
        avatar = mergedCreator.avatar,
    ) ?: mergedCreator

    // The author_* fields are filled only when null, so an existing blank value stays, while
    // user_id, nickname and avatar prefer the merged values.
    return copy(
        creator = mergedCreator,
        author = mergedAuthor,
        author_id = author_id ?: creatorUserId,
        author_name = author_name ?: creatorName,
        author_avatar = author_avatar ?: creatorAvatar,
        user_id = creatorUserId ?: user_id,
        nickname = creatorName ?: nickname,
        avatar = creatorAvatar ?: avatar,
    )
}

// Call forms taking the program as an argument, for callers outside an extension receiver.
@JvmName("resolvedLikeCountOf")
fun resolvedLikeCount(item: ProgramItem): Int = item.resolvedLikeCount()

@JvmName("resolvedCommentCountOf")
fun resolvedCommentCount(item: ProgramItem): Int = item.resolvedCommentCount()

@JvmName("resolvedCreatorAvatarOf")
fun resolvedCreatorAvatar(item: ProgramItem): String? = item.resolvedCreatorAvatar()

@JvmName("resolvedIsFollowingCreatorOf")
fun resolvedIsFollowingCreator(item: ProgramItem): Boolean = item.resolvedIsFollowingCreator()

@JvmName("resolvedCreatorOf")
fun resolvedCreator(item: ProgramItem): ProgramCreator = item.resolvedCreator()

/**
 * Writes the flag into the creator, the author and the flat is_following, so
 * resolvedIsFollowingCreator, which checks creator first, reports it even if
 * is_following_publisher disagrees.
 */
fun ProgramItem.withCreatorFollowing(isFollowing: Boolean): ProgramItem {
    val currentCreator = resolvedCreator().copy(is_following = isFollowing)
    val currentAuthor = author?.copy(is_following = isFollowing) ?: currentCreator
    return copy(
        creator = currentCreator,
        author = currentAuthor,
        user_id = currentCreator.user_id ?: user_id,
        is_following = isFollowing,
    )
}

/**
 * Merges field by field, with the current value winning: a nickname only here plus an avatar only
 * in fallback gives both; the author is left unchanged.
 */
fun ProgramItem.withMergedCreator(fallback: ProgramItem?): ProgramItem {
    val currentCreator = resolvedCreator()
    val fallbackCreator = fallback?.resolvedCreator()
    val mergedCreator = ProgramCreator(
        user_id = currentCreator.user_id ?: fallbackCreator?.user_id,
        nickname = currentCreator.nickname ?: fallbackCreator?.nickname,
        avatar = currentCreator.avatar ?: fallbackCreator?.avatar,
        is_following = currentCreator.is_following ?: fallbackCreator?.is_following,
    )
    // Nothing usable in either item leaves this one untouched.
    if (
        mergedCreator.user_id.isNullOrBlank() &&
        mergedCreator.avatar.isNullOrBlank() &&
        mergedCreator.nickname.isNullOrBlank()
    ) {
        return this
    }
    return copy(
        creator = mergedCreator,
        user_id = mergedCreator.user_id ?: user_id,
    )
}

/**
 * 本地乐观计数与服务端 votes 合并：点赞时取较大值，取消时不低于本地计数。
 */
fun mergeSpringFestivalLikeCount(
    serverVotes: Int?,
    previousCount: Int,
    nextLiked: Boolean,
): Int {
    // The local count moves one step and is floored at 0, so unliking at 0 stays 0.
    val optimistic = (previousCount + if (nextLiked) 1 else -1).coerceAtLeast(0)
    // A null or non-positive server count is ignored and the local step is returned.
    val trustedServer = serverVotes?.takeIf { it > 0 } ?: return optimistic
    return if (nextLiked) {
        // Server 10 with previous 4 gives an optimistic 5, so the result is 10.
        maxOf(trustedServer, optimistic)
    } else {
        // The floor lifts the minimum back to optimistic, so unliking returns the local count:
        // server 10, previous 4 gives 3, and server 2, previous 4 also gives 3.
        minOf(trustedServer, optimistic).coerceAtLeast(optimistic)
    }
}

/** The same merge called on the server votes. */
@JvmName("mergeSpringFestivalLikeCountOf")
fun Int?.mergeSpringFestivalLikeCount(previousCount: Int, nextLiked: Boolean): Int =
    mergeSpringFestivalLikeCount(this, previousCount, nextLiked)

/** 优先取第一个非空白的作者 ID。 */
fun TopicDetail.authorUserId(): String =
    listOfNotNull(
        author?.user_id,
        author?.id,
        author_id,
    ).firstOrNull { it.isNotBlank() }?.trim().orEmpty()

/**
 * Returns the trimmed author nickname, then author_name; null when both are blank.
 */
fun TopicDetail.authorNickname(): String? =
    listOfNotNull(
        author?.nickname,
        author_name,
    ).firstOrNull { it.isNotBlank() }?.trim()

/**
 * Uses the stored avatar fields first and falls back to the logged-in user's avatar only for the
 * user's own topic.
 */
fun TopicDetail.authorAvatar(): String? {
    return listOfNotNull(
        author?.avatar,
        author_avatar,
    ).firstOrNull { it.isNotBlank() }?.trim()
        ?: run {
            // Ids are only trimmed here, with no "ID:" stripping, so "ID:42" and "42" do not
            // match.
            val currentUserId = AuthStorage.userId?.trim().orEmpty()
            val authorId = authorUserId().trim()
            if (
                currentUserId.isNotBlank() &&
                authorId.isNotBlank() &&
                currentUserId == authorId
            ) {
                AuthStorage.avatar?.trim()?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        }
}

/**
 * Non-blank images win; otherwise cover is read as a comma list: "a.jpg, ,b.jpg" gives [a.jpg,
 * b.jpg], and a null cover gives an empty list.
 */
fun TopicDetail.displayImages(): List<String> {
    val images = images.orEmpty()
        .map { it.trim() }
        .filter { it.isNotBlank() }
    if (images.isNotEmpty()) return images
    return cover
        ?.split(",")
        ?.map { it.trim() }
        ?.filter { it.isNotBlank() }
        .orEmpty()
}

/**
 * Case is ignored, so "Moment" and "DYNAMIC" both match; any other value gives false.
 */
fun TopicDetail.isMomentContent(): Boolean =
    type.equals("moment", ignoreCase = true) || type.equals("dynamic", ignoreCase = true)
