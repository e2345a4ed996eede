/*
 * Collects the view model's flows as Compose state, keeps the screen's own mutable UI state in
 * remembered holders, and passes both into a TopicPostScreenContent instance that is invoked with
 * the Scaffold padding. Loading starts from an effect keyed on topicId and contentType, so a
 * change to either reloads the page. Each new topicDetail reseeds the local like and collect
 * values, and each new error shows a failure toast. Picked comment images are queued as uploading,
 * and each one is handed to commentImagePick in its own coroutine.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.rememberCommentRepliesState
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * 帖子 / 动态详情（topic_post）：持有页面状态，正文、评论列表、底部栏与评论输入由 [TopicPostScreenContent] 渲染。
 * contentType 为 moment / dynamic 时按动态处理（只用会话缓存渲染正文，见 [TopicDetailViewModel.loadPostDetail]）。
 * highlightCommentId 对应的评论高亮显示。openComments 由路由传入，列表由 [TopicPostScreenContent] 自管滚动，这里不使用。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopicPostScreen(
    topicId: String,
    contentType: String = "topic",
    onBackClick: () -> Unit = {},
    navigateAction: (String) -> Unit = {},
    openComments: Boolean = false,
    highlightCommentId: String? = null,
) {
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so it survives
    // recomposition and is the same object handed to the content class.
    val viewModel: TopicDetailViewModel = viewModel()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val topicDetail by viewModel.topicDetail.collectAsState()
    val comments by viewModel.comments.collectAsState()
    val commentTotal by viewModel.commentTotal.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val isSubmitting by viewModel.isSubmitting.collectAsState()
    val error by viewModel.error.collectAsState()
    // 与 ViewModel 的归一化一致：moment / dynamic 为动态
    val isMomentDetail = contentType.lowercase().trim() in setOf("moment", "dynamic")

    val commentImagePreviewState = rememberFeedImagePreviewState()
    val commentRepliesState = rememberCommentRepliesState()
    val shareSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The inset is read as a plain Float in dp units, and the content turns it back into Dp with
    // .dp when padding the bottom bar and input bar.
    val navBarBottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().value

    // Per-comment overrides keyed by the ID the content derives (originalId, then id). A missing
    // entry means the comment's own isMineLiked and stats.likes are shown.
    val likedCommentIds = remember { mutableStateMapOf<String, Boolean>() }
    val commentLikeCounts = remember { mutableStateMapOf<String, Int>() }
    // Marks comments whose like request is in flight, so repeated taps are ignored until the
    // callback sets the entry back to false.
    val busyCommentIds = remember { mutableStateMapOf<String, Boolean>() }
    // An empty string means no reply target. The content fills it when Reply is tapped, and
    // dismissCommentInput empties it again.
    val replyToCommentId = remember { mutableStateOf("") }
    val replyToCommentName = remember { mutableStateOf<String?>(null) }
    val showCommentInput = remember { mutableStateOf(false) }
    val showVoiceInput = remember { mutableStateOf(false) }
    // Local copies of the post's like and collect state. They are seeded from topicDetail below
    // and then changed only after the server confirms a toggle.
    val isLiked = remember { mutableStateOf(false) }
    val likeCount = remember { mutableStateOf(0) }
    val isCollected = remember { mutableStateOf(false) }
    val collectCount = remember { mutableStateOf(0) }
    val showShareSheet = remember { mutableStateOf(false) }
    val commentImages = remember { mutableStateListOf<String>() }
    val commentText = remember { mutableStateOf("") }
    // The picker appends the whole batch here before launching any upload, so the list is
    // non-empty while uploads are pending.
    val uploadingCommentImages = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Remembered so that one manager instance is reused for every comment image upload made from
    // this screen.
    val fileUploadManager = remember { FileUploadManager() }

    // 收起输入栏时一并清掉回复对象，下次打开为普通评论
    val dismissCommentInput: () -> Unit = {
        showCommentInput.value = false
        showVoiceInput.value = false
        replyToCommentId.value = ""
        replyToCommentName.value = null
    }

    // 每张选中的图片各自上传，上传中的 uri 留在 uploadingCommentImages 里直到结束
    val commentImagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        uploadingCommentImages.value = uploadingCommentImages.value + uris
        // An empty selection, as when the picker is cancelled, adds nothing and launches no
        // upload.
        uris.forEach { uri ->
            coroutineScope.launch {
                // Uploads run concurrently in the composition's scope, so they are cancelled if
                // the screen leaves composition.
                commentImagePick(context, commentImages, uri, fileUploadManager, uploadingCommentImages)
            }
        }
    }

    // 评论 id -> 昵称（含回复），供回复行显示「回复 某某」
    val commentNicknameLookup = remember(comments) {
        (comments + comments.flatMap { it.replies.orEmpty() })
            .associate { it.comment_id to it.userName.ifEmpty { "用户" } }
    }

    // Runs on first composition, and restarts to reload whenever topicId or contentType changes.
    LaunchedEffect(topicId, contentType) {
        viewModel.loadPostDetail(topicId, contentType)
    }
    // 详情到达后用服务端的点赞 / 收藏状态初始化底部栏
    LaunchedEffect(topicDetail) {
        // topicDetail is null until the first load arrives. While it is null nothing is seeded,
        // and the bar keeps false and 0.
        topicDetail?.let { detail ->
            isLiked.value = detail.is_liked
            likeCount.value = detail.stats.like_count
            // The comparison with true treats a null is_favorited as not collected. In the next
            // line a null collect_count becomes 0.
            isCollected.value = detail.is_favorited == true
            collectCount.value = detail.stats.collect_count ?: 0
        }
    }
    // The effect restarts only when the error value changes, so the same message shown twice in a
    // row toasts once unless it becomes null in between.
    LaunchedEffect(error) {
        error?.let { CustomToast.failure(context, it) }
    }

    // The content object is built anew on each recomposition of this lambda and invoked at once
    // with the Scaffold padding, so it always renders the current values.
    Scaffold(
        topBar = { CommonNavBar(if (isMomentDetail) "动态详情" else "帖子详情", onBackClick) },
        containerColor = Color.White
    ) { paddingValues ->
        TopicPostScreenContent(
            isMomentDetail = isMomentDetail,
            isLoading = isLoading,
            comments = comments,
            actionBarHeight = 56f,
            viewModel = viewModel,
            contentId = topicId,
            contentType = contentType,
            isLoadingMore = isLoadingMore,
            hasMore = hasMore,
            topicDetail = topicDetail,
            topicId = topicId,
            onNavigate = navigateAction,
            commentImagePreviewState = commentImagePreviewState,
            commentTotal = commentTotal,
            displayedComments = comments,
            highlightCommentId = highlightCommentId.orEmpty(),
            context = context,
            commentRepliesState = commentRepliesState,
            coroutineScope = coroutineScope,
            commentNicknameLookup = commentNicknameLookup,
            navBarBottomInset = navBarBottomInset,
            shareSheetState = shareSheetState,
            likedCommentIds = likedCommentIds,
            commentLikeCounts = commentLikeCounts,
            busyCommentIds = busyCommentIds,
            replyToCommentId = replyToCommentId,
            replyToCommentName = replyToCommentName,
            showCommentInput = showCommentInput,
            dismissCommentInput = dismissCommentInput,
            isLiked = isLiked,
            likeCount = likeCount,
            isCollected = isCollected,
            collectCount = collectCount,
            showShareSheet = showShareSheet,
            commentImages = commentImages,
            commentText = commentText,
            showVoiceInput = showVoiceInput,
            uploadingCommentImages = uploadingCommentImages,
            commentImagePickerLauncher = commentImagePickerLauncher,
            isSubmitting = isSubmitting,
        )(paddingValues)
    }
}
