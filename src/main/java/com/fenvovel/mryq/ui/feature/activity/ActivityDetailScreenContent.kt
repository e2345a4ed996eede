/*
 * Renders the body of an activity detail screen as a composable function object that is called
 * with the surrounding scaffold's padding. It shows one of four states, checked in order: loading,
 * a loaded activity, a timeout error with retry, or an empty placeholder. For a loaded activity it
 * builds remembered click handlers and passes them into a lazy list of section cards. Every
 * remembered handler does nothing in preview mode, and some sections appear only for owners or
 * only outside preview. Sheet visibility is shared with the caller through MutableState flags that
 * handlers set to true, and retry goes back through the view model's fetch.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.components.LoadingScreen
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.feature.home.details.ActivityDetailViewModel
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CustomToast

/**
 * Implements the composable function type taking PaddingValues, so an instance can be passed
 * wherever a content lambda of that shape is expected; all inputs are fixed at construction and
 * read on each invoke.
 */
internal class ActivityDetailScreenContent(
    private val isLoading: Boolean,
    private val activity: ActivityItem?,
    private val isPreview: Boolean,
    private val onNavigate: (String) -> Unit,
    private val context: Context,
    private val onNavigateToAlbum: ((String, List<String>) -> Unit)?,
    private val error: String?,
    private val showRegistrationSheet: MutableState<Boolean>,
    private val coverPreviewState: FeedImagePreviewState,
    private val isOwner: Boolean,
    private val viewModel: ActivityDetailViewModel,
    private val showCommentSheet: MutableState<Boolean>,
    private val showManagementSheet: MutableState<Boolean>,
    private val id: String,
) : @Composable ((androidx.compose.foundation.layout.PaddingValues) -> Unit) {
    @Composable
    override operator fun invoke(paddingValues: androidx.compose.foundation.layout.PaddingValues) {
        // Branch order matters: isLoading wins even when an activity is already present, and an
        // error is only considered when activity is null, so a stale error never hides loaded
        // content.
        when {
            isLoading -> {
                LoadingScreen(modifier = Modifier.padding(paddingValues))
            }
    
            // Because activity is a private val, the null check smart-casts it, and the handlers
            // below capture it as non-null.
            activity != null -> {
                // Each handler is remembered against the values it reads, so it is rebuilt only
                // when one of those keys changes, not on every recomposition.
                val onGroupChat =
                    remember(isPreview, activity, onNavigate, context) {
                        {
                            if (!isPreview) {
                                // Trimming before the blank check means null, an empty id, or
                                // whitespace such as "  " all fall to the toast, while " g1 "
                                // navigates with "g1".
                                val groupId = activity.group_id?.trim().orEmpty()
                                if (groupId.isNotBlank()) {
                                    onNavigate(Routes.groupChat(groupId))
                                } else {
                                    CustomToast.info(context, "未获取到活动群")
                                }
                            }
                        }
                    }
    
                // Opening registration only flips the shared flag; the sheet itself is shown
                // elsewhere based on that state.
                val onRegister =
                    remember(isPreview) {
                        {
                            if (!isPreview) {
                                showRegistrationSheet.value = true
                            }
                        }
                    }
    
                val onSpace =
                    remember(isPreview, onNavigate, context) {
                        { userId: String ->
                            if (!isPreview) {
                                // Routes.space can return null for a user id it cannot route, in
                                // which case a warning toast is shown instead of navigating.
                                val route = Routes.space(userId)
                                if (route != null) {
                                    onNavigate(route)
                                } else {
                                    CustomToast.warning(context, "无法获取用户ID")
                                }
                            }
                        }
                    }
    
                val onScanTicket =
                    remember(isPreview, onNavigate, activity) {
                        { 
                            if (!isPreview) {
                                // The ticket scan route is built from activity_id as given, with
                                // no blank check.
                                onNavigate(InterestRoutes.activityScanTicket(activity.activity_id))
                            }
                        }
                    }
    
                val onAlbum =
                    remember(isPreview, activity, onNavigateToAlbum, onNavigate) {
                        {
                            if (!isPreview) {
                                // Blank entries are dropped and a null list becomes empty, so
                                // ["a", "", "b"] yields ["a", "b"].
                                val images =
                                    activity.images
                                        ?.filter { it.isNotBlank() }
                                        .orEmpty()
                                // The caller's album callback takes priority and receives the
                                // filtered images; the fallback route carries only the activity
                                // id, so the image list is not passed along that path.
                                if (onNavigateToAlbum != null) {
                                    onNavigateToAlbum.invoke(activity.activity_id, images)
                                } else {
                                    onNavigate(InterestRoutes.activityAlbum(activity.activity_id))
                                }
                            }
                        }
                    }
    
                // Padding is applied once on the outer Box, and the list fills the remaining space
                // on a white background.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                ) {
                    LazyColumn(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .background(Color.White),
                        content = {
                            // Cover
                            item {
                                ActivityDetailCover(
                                    activity = activity,
                                    isPreview = isPreview,
                                    onNavigate = onNavigate,
                                    coverPreviewState = coverPreviewState,
                                )
                            }

                            // Action buttons (owner only)
                            if (isOwner && !isPreview) {
                                // The action row is added only for the owner outside preview; its
                                // manage button sets the management sheet flag directly.
                                item {
                                    ActivityDetailActionButtons(
                                        activity = activity,
                                        onGroupChat = onGroupChat,
                                        onRegister = onRegister,
                                        onScanTicket = onScanTicket,
                                        onAlbum = onAlbum,
                                        onManageClick = { showManagementSheet.value = true },
                                    )
                                }
                            }

                            // Content
                            item {
                                ActivityDetailContentCard(activity = activity)
                            }

                            // Details
                            item {
                                // Sections are added to the list in display order, and skipped
                                // items simply shift later cards up.
                                com.fenvovel.mryq.ui.feature.activity.sections.ActivityDetailDetailsCard(activity = activity)
                            }

                            // Registration
                            if (!isPreview) {
                                // Registration is hidden in preview, and it shares the same
                                // onRegister handler as the owner action row.
                                item {
                                    com.fenvovel.mryq.ui.feature.activity.sections.ActivityDetailRegistrationCard(
                                        activity = activity,
                                        onRegisterClick = onRegister,
                                        onOrganizerClick = onSpace,
                                    )
                                }
                            }

                            // Interaction
                            item {
                                // The interaction card gets isPreview and decides for itself how
                                // to behave in preview mode.
                                com.fenvovel.mryq.ui.feature.activity.sections.ActivityDetailInteractionCard(
                                    activity = activity,
                                    isPreview = isPreview,
                                    onNavigate = onNavigate,
                                    context = context,
                                )
                            }

                            // Comments
                            if (!isPreview) {
                                // Comments rely on the view model and the comment sheet flag, so
                                // they are left out in preview.
                                item {
                                    ActivityDetailCommentSection(
                                        viewModel = viewModel,
                                        showCommentSheet = showCommentSheet,
                                        context = context,
                                    )
                                }
                            }

                            // Sponsors
                            item {
                                com.fenvovel.mryq.ui.feature.activity.sections.ActivityDetailSponsorsCard(activity = activity)
                            }

                            // Bottom spacing
                            item {
                                // A zero-size spacer with the navigation-bar inset takes that
                                // inset's height, so the last card can scroll clear of the system
                                // navigation bar.
                                Spacer(modifier = Modifier.navigationBarsPadding())
                            }
                        },
                    )
                }
            }
    
            // Reached only when not loading and no activity is present; isTimeoutError is called
            // on the nullable error string.
            error.isTimeoutError() -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(paddingValues),
                    contentAlignment = Alignment.Center,
                ) {
                    val onRetry =
                        remember(isPreview, id, viewModel) {
                            {
                                // Retry is ignored in preview or when id is empty, so no fetch
                                // starts for an unknown activity.
                                if (!isPreview && id.isNotEmpty()) {
                                    viewModel.fetchActivityDetail(id)
                                }
                            }
                        }
                    NetworkErrorState(onRetry = onRetry)
                }
            }
    
            else -> {
                // Any non-timeout error, or no error at all, lands here and shows the empty
                // message without the error text.
                Box(
                    modifier = Modifier.fillMaxSize().padding(paddingValues),
                    contentAlignment = Alignment.Center,
                ) {
                    WenbanEmptyState(
                        modifier = Modifier.fillMaxSize(),
                        message = "暂无活动",
                    )
                }
            }
        }
    }
}
