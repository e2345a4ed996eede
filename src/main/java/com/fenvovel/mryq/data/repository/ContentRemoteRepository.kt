/*
 * Wraps the content API for comments (listing, posting, replies, likes), moment and topic
 * creation, and share-text generation. Most methods run their service call inside apiCall or
 * apiCallUnit from the base class and return a NetworkResult. The two publish methods return the
 * raw ApiResponse and let exceptions reach the caller. Comment calls first pass the content type
 * through normalizeCommentContentType, so aliases such as "moments" and "topics" reach the same
 * topic endpoints. Image publishing uploads the files through FileUploadManager first, then
 * creates the topic with the returned URLs.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateMomentRequest
import com.fenvovel.mryq.api.content.CreateTopicRequest
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.GenerateShareContentRequest
import com.fenvovel.mryq.api.content.GenerateShareContentResponse
import com.fenvovel.mryq.api.content.LikeCommentRequest
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.api.content.PostCommentRequest
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import android.net.Uri
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResult
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiResponse

/**
 * 内容远程仓库
 * 
 * 通用内容接口 (文章、视频、活动等) 的远程数据仓库，
 * 封装对 ContentApiService 的评论和动态发布调用。
 */
class ContentRemoteRepository : BaseRemoteRepository() {

    /**
     * Built once per repository instance by NetworkManager.create and reused by every method
     * below.
     */
    private val apiService: ContentApiService = NetworkManager.create(ContentApiService::class.java)

    suspend fun getContentComments(
        contentId: String,
        contentType: String = "activity",
        page: Int = 1,
        limit: Int = 10
    ): NetworkResult<CommentListData> {
        // Normalized before the request, so "Activities " becomes "activity" when it reaches the
        // endpoint.
        val normalizedType = normalizeCommentContentType(contentType)
        return apiCall {
            // The caller's limit is sent as the service's size parameter.
            apiService.getCommentsForContent(
                contentType = normalizedType,
                contentId = contentId,
                page = page,
                size = limit
            )
        }
    }

    suspend fun postContentComment(
        contentId: String,
        contentType: String = "activity",
        content: String,
        parentCommentId: String? = null,
        images: List<String>? = null
    ): NetworkResult<Unit> {
        val normalizedType = normalizeCommentContentType(contentType)
        // Whitespace-only or empty parent ids become null, so the comment is posted as top-level;
        // " 12 " is sent as "12".
        val normalizedParent = parentCommentId?.trim()?.takeIf { it.isNotBlank() }
        // Blank URLs are dropped, and an all-blank or empty list becomes null rather than []; ["",
        // "a"] becomes ["a"], and ["", " "] becomes null.
        val normalizedImages = images?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
        val body = PostCommentBody(
            content = content,
            parentCommentId = normalizedParent,
            images = normalizedImages
        )
        // Topic and activity comments use their own endpoints, and every other type uses the
        // generic one with the type in the path. For example, "moment" normalizes to "topic" and
        // goes to postTopicPostComment.
        return when (normalizedType) {
            "topic" -> apiCallUnit { apiService.postTopicPostComment(contentId, body) }
            "activity" -> apiCallUnit { apiService.postActivityComment(contentId, body) }
            else -> apiCallUnit { apiService.postCommentForContent(normalizedType, contentId, body) }
        }
    }

    /**
     * Unlike postContentComment, contentType has no default here, and every type goes to one
     * endpoint with the type carried in the request body.
     */
    suspend fun postContentCommentUnified(
        contentId: String,
        contentType: String,
        content: String,
        parentCommentId: String? = null,
        images: List<String>? = null
    ): NetworkResult<Unit> {
        val normalizedType = normalizeCommentContentType(contentType)
        // Uses the same parent-id rule as postContentComment: blank becomes null and the id is
        // trimmed.
        val normalizedParent = parentCommentId?.trim()?.takeIf { it.isNotBlank() }
        return apiCallUnit {
            // The image list is filtered here in the same way as normalizedImages above: blanks
            // are removed and an empty result is sent as null.
            apiService.postContentComment(
                PostCommentRequest(
                    contentType = normalizedType,
                    contentId = contentId,
                    content = content,
                    parentCommentId = normalizedParent,
                    images = images?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
                )
            )
        }
    }

    /**
     * Returns the created item as FeedItemData, so the caller can show it without reloading.
     */
    suspend fun createMoment(request: CreateMomentRequest): NetworkResult<FeedItemData> {
        return apiCall {
            apiService.createMoment(request)
        }
    }

    /**
     * Goes through apiCallUnit, so the caller gets a NetworkResult<Unit> rather than the response
     * body.
     */
    suspend fun createTopic(request: CreateTopicRequest): NetworkResult<Unit> {
        return apiCallUnit {
            apiService.createTopic(request)
        }
    }

    /**
     * 发布话题（视频或纯文本）：the raw envelope goes back so the screen can check code/msg. Blank
     * video fields are sent as null; the duration only with a video.
     */
    suspend fun publishContentWithVideo(
        contentType: String,
        tagId: String,
        title: String,
        content: String,
        videoUrl: String,
        videoCover: String,
        duration: Int
    ): ApiResponse<Any?> = apiService.createTopic(
        CreateTopicRequest(
            title = title,
            content = content,
            coverUrl = videoCover.ifBlank { null },
            tagId = tagId,
            mediaUrlList = null,
            videoUrl = videoUrl.ifBlank { null },
            videoCoverUrl = videoCover.ifBlank { null },
            videoDuration = if (contentType == "video") duration else null
        )
    )

    /**
     * 发布话题（图片）：uploads each picked image in order (the first image is the cover), then
     * publishes. A failed upload throws and nothing is published.
     */
    suspend fun publishContentWithFiles(
        tagId: String,
        title: String,
        content: String,
        imageUris: List<Uri>,
        videoUri: Uri?
    ): ApiResponse<Any?> {
        // Fails before any upload starts if AuthStorage has no application context.
        val context = AuthStorage.applicationContext() ?: throw IllegalStateException("no context")
        val uploader = FileUploadManager()
        // Images upload one after another in list order. The first failure throws: an Error result
        // rethrows its own exception, and any other non-success result throws a generic exception.
        val urls = imageUris.map { uri ->
            when (val result = uploader.uploadImageFromUri(context, uri)) {
                is UploadResult.Success -> result.url
                is UploadResult.Error -> throw result.exception
                else -> throw Exception("图片上传失败")
            }
        }
        // The video is uploaded only after every image has succeeded, and it is sent with the
        // "video" type string.
        val videoUrl = videoUri?.let { uri ->
            when (val result = uploader.uploadFile(context, uri, "video")) {
                is UploadResult.Success -> result.url
                is UploadResult.Error -> throw result.exception
                else -> throw Exception("视频上传失败")
            }
        }
        // With three images, coverUrl is the first URL and mediaUrlList holds all three. With no
        // images, both are null rather than an empty list. The video cover and duration are always
        // null on this path.
        return apiService.createTopic(
            CreateTopicRequest(
                title = title,
                content = content,
                coverUrl = urls.firstOrNull(),
                tagId = tagId,
                mediaUrlList = urls.takeIf { it.isNotEmpty() },
                videoUrl = videoUrl,
                videoCoverUrl = null,
                videoDuration = null
            )
        )
    }

    /**
     * The image URLs are sent in the request's image_urls field, and topic may be null.
     */
    suspend fun generateShareContent(
        imageUrls: List<String>,
        topic: String? = null
    ): NetworkResult<GenerateShareContentResponse> {
        return apiCall {
            apiService.generateShareContent(
                GenerateShareContentRequest(
                    image_urls = imageUrls,
                    topic = topic
                )
            )
        }
    }

    /**
     * Replies default to 20 per page, while top-level comments default to 10.
     */
    suspend fun getCommentReplies(
        commentId: String,
        page: Int = 1,
        limit: Int = 20
    ): NetworkResult<CommentListData> {
        return apiCall {
            apiService.getCommentReplies(
                commentId = commentId,
                page = page,
                limit = limit
            )
        }
    }

    /**
     * The action string is passed unchanged inside LikeCommentRequest, and no check is made here.
     */
    suspend fun likeComment(
        commentId: String,
        action: String
    ): NetworkResult<Unit> {
        return apiCallUnit {
            apiService.likeComment(
                commentId = commentId,
                body = LikeCommentRequest(action = action)
            )
        }
    }

    /**
     * Kept in the companion so callers can normalize a type without a repository instance.
     */
    companion object {
        /** 将复数或别名形式的内容类型统一为评论接口使用的类型 */
        fun normalizeCommentContentType(contentType: String): String {
            // The type is lowercased, then trimmed. Unknown types fall through in that normalized
            // form, so " Podcast" becomes "podcast". "dynamic" maps to "topic".
            return when (contentType.lowercase().trim()) {
                "articles", "article" -> "article"
                "videos", "video" -> "video"
                "sf_programs", "sf_program" -> "sf_program"
                "activities", "activity" -> "activity"
                "courses", "course" -> "course"
                "topics", "topic", "moments", "moment", "dynamic" -> "topic"
                else -> contentType.lowercase().trim()
            }
        }
    }
}
