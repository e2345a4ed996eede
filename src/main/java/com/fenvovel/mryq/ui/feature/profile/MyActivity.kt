/*
 * Builds the "my activities" screen: a tab row of filters above a refreshable list of activity
 * cards, with list, filter, paging, refresh and submit state all read from ActivityViewModel. The
 * screen passes each ActivityItem to MyActivityCard, which works out a status tag with
 * resolveMyActivityCardStatus and decides which action buttons to show from the current user's
 * role and the activity's timing. Card actions go out through navigation callbacks or toasts, and
 * cancelling a registration goes back to the view model after a confirm dialog.
 * resolveActivityStatus and formatStatus supply a text label when the backend gives none, using
 * the backend label, the status string and start, end and deadline times.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.canReviewActivity
import com.fenvovel.mryq.model.formatReviewBlockReason
import com.fenvovel.mryq.model.isActivityBeforeStart
import com.fenvovel.mryq.model.isActivityEnded
import com.fenvovel.mryq.model.isActivityOngoing
import com.fenvovel.mryq.model.isCurrentUserOrganizer
import com.fenvovel.mryq.model.isPendingAudit
import com.fenvovel.mryq.model.resolveAlbumPhotos
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.components.ConfirmDialogIcon
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.feature.activity.formatActivityDetailTimeRange
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.theme.SilverHairTheme
import com.fenvovel.mryq.utils.CustomToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Used for both the width and height of the card cover, so covers are always square.
 */
private val MyActivityCoverSize = 88.dp
/**
 * Shared by the calendar and location icons so the two meta rows line up.
 */
private val MyActivityMetaIconSize = 16.dp

/**
 * \u8ba1\u7b97\u5217\u8868\u5361\u7247\u72b6\u6001\u6587\u6848\u4e0e\u5206\u7c7b\uff0c\u4f18\u5148\u7ea7\uff1a
 * \u5df2\u7ed3\u675f > \u5f85\u5ba1\u6838 > \u8fdb\u884c\u4e2d > \u672a\u5f00\u59cb\u3002
 */
private fun resolveMyActivityCardStatus(item: ActivityItem): MyActivityCardStatus {
    // The branches are checked top to bottom and the first match wins. For example, an activity
    // that has ended and is still pending audit gets the Ended kind, never PendingAudit.
    val label = when {
        item.isActivityEnded() ->
            MyActivityCardStatus("\u5df2\u7ed3\u675f", MyActivityCardStatusKind.Ended)

        // Only organizers see the PendingAudit kind. A participant's pending activity falls
        // through to the timing checks below.
        item.isCurrentUserOrganizer() && item.isPendingAudit() ->
            MyActivityCardStatus(
                "\u5f85\u5ba1\u6838",
                MyActivityCardStatusKind.PendingAudit
            )

        item.isActivityOngoing() ->
            MyActivityCardStatus("\u8fdb\u884c\u4e2d", MyActivityCardStatusKind.Ongoing)

        // Either the local time check or a backend display_status of "not_started" is enough to
        // choose NotStarted.
        item.isActivityBeforeStart() || item.display_status == "not_started" ->
            MyActivityCardStatus(
                "\u672a\u5f00\u59cb",
                MyActivityCardStatusKind.NotStarted
            )

        // Reached only when none of the checks above matched. A null label makes the safe call
        // yield null, which is not true, so it also takes this Other branch. Only a label that
        // contains the same literal as the NotStarted text reaches the else branch.
        item.display_status_label?.contains("\u672a\u5f00\u59cb") != true -> {
            // A blank or missing backend label falls back to resolveActivityStatus. In that case
            // its own backend-label branch is skipped and the label comes from the status and time
            // parsing.
            val backendLabel = item.display_status_label?.takeIf { l -> l.isNotBlank() }
                ?: resolveActivityStatus(item).text
            // take(6) keeps at most the first six characters, so a nine-character label is cut to
            // six and the tag stays short beside the title.
            MyActivityCardStatus(
                backendLabel.take(6),
                MyActivityCardStatusKind.Other
            )
        }

        else ->
            MyActivityCardStatus(
                "\u672a\u5f00\u59cb",
                MyActivityCardStatusKind.NotStarted
            )
    }
    return label
}

/**
 * The default onOpenActivityAlbumView drops the photo list, title, time and location, and
 * navigates by activity id alone.
 */
@Composable
fun MyActivityScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    onOpenActivityAlbumView: (String, List<String>, String, String, String) -> Unit =
        { activityId, _, _, _, _ -> onNavigate(Routes.activityAlbumView(activityId)) },
    viewModel: ActivityViewModel = viewModel(),
) {
    // The context is captured during composition so the effect below can show toasts with it.
    val toastContext = LocalContext.current
    val toastEvent = viewModel.toastEvent
    // The effect restarts whenever the toastEvent object changes. It reads the event from the view
    // model again and consumes it after showing it, so the same event is not toasted a second
    // time.
    LaunchedEffect(toastEvent) {
        val current = viewModel.toastEvent
        if (current != null) {
            if (current.isSuccess) {
                CustomToast.success(toastContext, current.message)
            } else {
                CustomToast.failure(toastContext, current.message)
            }
            viewModel.consumeToastEvent()
        }
    }

    val listState = viewModel.activities
    // tabs and tabKeys are matched by index, so they must stay the same length and order. The
    // labels come from the first list and the filter keys from the second.
    val tabs = listOf("\u5168\u90e8", "\u672a\u5f00\u59cb", "\u5df2\u7ed3\u675f", "\u6211\u4e3e\u529e\u7684")
    val tabKeys = listOf("all", "not_started", "ended", "created")
    val currentFilter = viewModel.currentFilter
    // A null filter counts as "all", which is index 0. A filter outside tabKeys, such as
    // "registered", gives indexOf = -1, and coerceAtLeast(0) turns that into 0, so the first tab
    // is highlighted.
    val selectedTab = tabKeys.indexOf(currentFilter ?: "all").coerceAtLeast(0)

    val backgroundColor = Color(0xFFF7F8FA)
    val primaryColor = Color(0xFFFD6D03)
    val textColor = Color(0xFF333333)

    Scaffold(
        topBar = {
            CommonNavBar(title = "\u6211\u7684\u6d3b\u52a8", onBack = onBack)
        },
        containerColor = backgroundColor,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            // SpaceBetween spreads the four tab columns across the width inside the 16 dp side
            // padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                tabs.forEachIndexed { index, title ->
                    Column(
                        modifier = Modifier
                            .clickable {
                                // The selected tab is not held locally. The highlight follows
                                // viewModel.currentFilter on the next recomposition, after
                                // setFilter has run.
                                viewModel.setFilter(tabKeys[index])
                            }
                            .padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val isSelected = selectedTab == index
                        Text(
                            text = title,
                            fontSize = 15.sp,
                            color = if (isSelected) primaryColor else textColor,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        )
                        // The selected and unselected tabs both reserve 4 dp plus 3 dp under the
                        // text, so the row height does not change when the selection moves.
                        Spacer(modifier = Modifier.height(4.dp))
                        if (isSelected) {
                            Box(
                                modifier = Modifier
                                    .width(20.dp)
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(1.5.dp))
                                    .background(primaryColor),
                            )
                        } else {
                            // This spacer stands in for the 3 dp indicator bar, so unselected tabs
                            // keep the same height as the selected one.
                            Spacer(modifier = Modifier.height(3.dp))
                        }
                    }
                }
            }

            // The empty state appears only when the list is empty and no refresh is running.
            // During a refresh of an empty list the refreshable column is still shown, so its
            // indicator stays visible.
            if (listState.isEmpty() && !viewModel.isRefreshing) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    WenbanEmptyState(
                        modifier = Modifier.fillMaxWidth(),
                        title = "\u6682\u65e0\u6d3b\u52a8",
                        subtitle = "\u53bb\u770b\u770b\u8fd1\u90bb\u6d3b\u52a8",
                    )
                }
            } else {
                // Refresh, paging and the has-more flag are all wired straight to the view model.
                // The column itself only calls refresh() or loadMore().
                RefreshableLazyColumn(
                    refreshing = viewModel.isRefreshing,
                    onRefresh = { viewModel.refresh() },
                    loadingMore = viewModel.isLoadingMore,
                    onLoadMore = { viewModel.loadMore() },
                    hasMore = viewModel.hasMore,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are addressed by index with no stable key, so a card's remembered
                    // state follows its position unless it is keyed by the activity id.
                    items(listState.size) {
                        // Only the card whose activity_id equals submittingActivityId is marked as
                        // cancelling, and only while isSubmitting is true. Every other card keeps
                        // its cancel button enabled.
                        MyActivityCard(
                            listState[it],
                            onNavigate,
                            onOpenActivityAlbumView,
                            isCancelling = viewModel.isSubmitting &&
                                    listState[it].activity_id == viewModel.submittingActivityId,
                            onCancelRegistration = { activityId -> viewModel.cancelRegistration(activityId) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun MyActivityCard(
    item: ActivityItem,
    onNavigate: (String) -> Unit,
    onOpenActivityAlbumView: (String, List<String>, String, String, String) -> Unit,
    isCancelling: Boolean,
    onCancelRegistration: (String) -> Unit,
) {
    val textColor = Color(0xFF1A1A1A)
    val subTextColor = Color(0xFF666666)
    val primaryColor = Color(0xFFFD6D03)
    val context = LocalContext.current
    // The status is worked out on each recomposition. Both the tag and the button rules below
    // depend on its kind.
    val status = resolveMyActivityCardStatus(item)
    // A blank formatted time range is replaced by the fixed fallback text, which is also passed on
    // to the comment and album screens.
    val timeRange = formatActivityDetailTimeRange(item.start_time, item.end_time)
        .ifBlank { "\u65f6\u95f4\u672a\u5b9a" }
    // The first non-blank value wins. For example, with a blank location_name, a null location and
    // an address present, the address is shown. If all three are missing, the fixed fallback text
    // is shown.
    val locationText = item.location_name
        ?.takeIf { it.isNotBlank() }
        ?: item.location?.name?.takeIf { it.isNotBlank() }
        ?: item.location_address?.takeIf { it.isNotBlank() }
        ?: "\u5730\u70b9\u672a\u5b9a"
    val isEnded = status.kind == MyActivityCardStatusKind.Ended
    val isOrganizer = item.isCurrentUserOrganizer()
    val isOngoing = status.kind == MyActivityCardStatusKind.Ongoing
    // Organizers get the group button only once the activity has ended. Participants get it when
    // it has ended, when it is ongoing, or when they are registered. For example, an organizer of
    // an ongoing activity sees no group button, while a registered participant of one that has not
    // started does.
    val canShowViewGroup = if (isOrganizer) isEnded else (isEnded || isOngoing || item.is_registered)
    // can_unregister only hides the button when it is explicitly false. A null value still allows
    // cancelling as long as the user is registered, is not the organizer, and the activity has not
    // started.
    val canShowCancelRegistration = item.is_registered && !isOrganizer && item.isActivityBeforeStart() && item.can_unregister != false

    // A non-blank group_id always opens the group chat. Without one, organizers only get a toast,
    // while participants get a toast and are also sent to "group_list".
    fun openGroupOrNotice() {
        val groupId = item.group_id
        if (!groupId.isNullOrBlank()) {
            onNavigate(Routes.groupChat(groupId, groupName = item.title))
            return
        }
        if (isOrganizer) {
            CustomToast.info(context, "\u6d3b\u52a8\u7fa4\u804a\u6682\u672a\u521b\u5efa\uff0c\u8bf7\u7a0d\u540e\u5728\u6d3b\u52a8\u8be6\u60c5\u4e2d\u67e5\u770b")
        } else {
            CustomToast.info(context, "\u62a5\u540d\u6210\u529f\u540e\u53ef\u52a0\u5165\u6d3b\u52a8\u7fa4\u804a")
            onNavigate("group_list")
        }
    }

    // The review gate is checked on each tap. If blocked, the formatted block reason is toasted
    // and nothing is navigated.
    fun publishOrNotice() {
        if (!item.canReviewActivity()) {
            CustomToast.info(context, formatReviewBlockReason(item.review_block_reason))
            return
        }
        onNavigate(
            Routes.publishComment(
                item.activity_id,
                "activity",
                item.title,
                timeRange,
                locationText
            )
        )
    }

    // No gating here: the album callback always runs, with the resolved photos and the same time
    // and location text shown on the card.
    fun albumOrNotice() {
        onOpenActivityAlbumView(
            item.activity_id,
            item.resolveAlbumPhotos(),
            item.title,
            timeRange,
            locationText
        )
    }

    // Keyed by activity_id so that, because list items have no keys, an open dialog flag does not
    // carry over when this position is reused for a different activity.
    var showCancelDialog by remember(item.activity_id) { mutableStateOf(false) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = Color.White,
            ),
        elevation =
            CardDefaults.cardElevation(
                defaultElevation = 0.dp,
            ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping the card body sends organizers to the modify route and everyone else
                    // to the detail route, both built from activity_id.
                    if (isOrganizer) {
                        onNavigate("modify_activity/${item.activity_id}")
                    } else {
                        onNavigate("activity_detail/${item.activity_id}")
                    }
                }
                .padding(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // A blank cover_url becomes null, so the cover field is used instead. If both are
                // null, an empty string is passed as the model.
                val coverUrl = item.cover_url?.ifBlank { null } ?: item.cover
                AsyncImage(
                    model = coverUrl ?: "",
                    contentDescription = item.title,
                    modifier = Modifier
                        .width(MyActivityCoverSize)
                        .height(MyActivityCoverSize)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )

                Column(
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .fillMaxWidth(),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) gives the title the space left over, so the status tag keeps
                        // its natural width and the title wraps or ellipsizes at two lines.
                        Text(
                            text = item.title,
                            modifier = Modifier.weight(1f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall,
                            color = textColor,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        MyActivityStatusTag(status.label, status.kind)
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.CalendarToday,
                            contentDescription = null,
                            tint = subTextColor,
                            modifier = Modifier.size(MyActivityMetaIconSize),
                        )
                        // The weight and single line make long time ranges end in an ellipsis
                        // instead of pushing the row wider.
                        Text(
                            text = timeRange,
                            modifier = Modifier
                                .padding(start = 6.dp)
                                .weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            color = subTextColor,
                        )
                    }

                    Spacer(modifier = Modifier.height(4.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.LocationOn,
                            contentDescription = null,
                            tint = subTextColor,
                            modifier = Modifier.size(MyActivityMetaIconSize),
                        )
                        Text(
                            text = locationText,
                            modifier = Modifier
                                .padding(start = 6.dp)
                                .weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            color = subTextColor,
                        )
                    }
                }
            }

            // The action row, and its 10 dp gap above it, is added only when at least one of the
            // buttons below will be shown.
            if (canShowViewGroup || isEnded || canShowCancelRegistration) {
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted spacer takes all free width, which pushes the buttons to the
                    // right edge.
                    Spacer(modifier = Modifier.weight(1f))

                    if (canShowViewGroup) {
                        MyActivityFilledButton(
                            text = "\u67e5\u770b\u6d3b\u52a8\u7fa4",
                            onClick = ::openGroupOrNotice,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }

                    // Publishing a comment and viewing the album are offered only when the status
                    // kind is Ended.
                    if (isEnded) {
                        Row(
                            modifier = Modifier.padding(start = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            MyActivityGrayOutlineButton(
                                text = "\u53d1\u5e03\u70b9\u8bc4",
                                onClick = ::publishOrNotice,
                            )
                            MyActivityGrayOutlineButton(
                                text = "\u67e5\u770b\u96c6\u9526",
                                onClick = ::albumOrNotice,
                                modifier = Modifier.padding(start = 6.dp),
                            )
                        }
                    }

                    // The button stays visible but disabled while this card's cancellation is
                    // being submitted, so it cannot be tapped twice.
                    if (canShowCancelRegistration) {
                        MyActivityGrayOutlineButton(
                            text = "\u9000\u62a5\u540d",
                            enabled = !isCancelling,
                            onClick = { showCancelDialog = true },
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Card, so it does not depend on the card's layout.
    if (showCancelDialog) {
        // Confirming closes the dialog first. The callback is only called if no cancellation is
        // already running for this card, and loading reflects the same flag.
        ConfirmDialog(
            title = "\u63d0\u793a",
            message = "\u786e\u5b9a\u9000\u62a5\u540d\u5417\uff1f",
            confirmText = "\u786e\u5b9a",
            iconType = ConfirmDialogIcon.Warning,
            loading = isCancelling,
            onDismiss = { showCancelDialog = false },
            onConfirm = {
                showCancelDialog = false
                if (!isCancelling) onCancelRegistration(item.activity_id)
            },
        )
    }
}

@Composable
private fun MyActivityStatusTag(
    text: String,
    kind: MyActivityCardStatusKind,
    modifier: Modifier = Modifier,
) {
    // NotStarted and Other share one color pair. Each of the other kinds gets its own background
    // and text color.
    val (bg, fg) = when (kind) {
        MyActivityCardStatusKind.Ended -> Color(0xFFF5F5F5) to Color(0xFF999999)
        MyActivityCardStatusKind.Ongoing -> Color(0xFFE8F7EE) to Color(0xFF38AC53)
        MyActivityCardStatusKind.PendingAudit -> Color(0xFFFFECEC) to Color(0xFFFF4D4F)
        MyActivityCardStatusKind.NotStarted,
        MyActivityCardStatusKind.Other -> Color(0xFFFFF0E5) to Color(0xFFFD6D03)
    }
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun MyActivityFilledButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // With indication set to null, these buttons show no ripple. The remembered interaction source
    // is required by that clickable overload.
    val interactionSource = remember { MutableInteractionSource() }
    // When disabled, the button switches to a lighter background and clickable(enabled = false)
    // ignores taps.
    Box(
        modifier = modifier
            .height(36.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (enabled) Color(0xFFFD6D03) else Color(0xFFFFB38A))
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Same size and shape as the gray outline button, but with the primary color for both the border
 * and the text. The enabled flag only affects clicks, not colors.
 */
@Composable
private fun MyActivityOrangeOutlineButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val primaryColor = Color(0xFFFD6D03)
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(36.dp)
            .clip(RoundedCornerShape(6.dp))
            .border(BorderStroke(1.dp, primaryColor), RoundedCornerShape(6.dp))
            .background(Color.White)
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = primaryColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * When disabled, only the text color changes. The border and background stay the same.
 */
@Composable
private fun MyActivityGrayOutlineButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val borderColor = Color(0xFFE5E5E5)
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(36.dp)
            .clip(RoundedCornerShape(6.dp))
            .border(BorderStroke(1.dp, borderColor), RoundedCornerShape(6.dp))
            .background(Color.White)
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) Color(0xFF666666) else Color(0xFFCCCCCC),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * A backend display_status_label, when present and not blank, wins outright. Otherwise the label
 * comes from status and from the parsed start, end and deadline times checked against the current
 * moment.
 */
internal fun resolveActivityStatus(item: ActivityItem): ActivityStatusInfo {
    // Only the color depends on display_status here. Both "ongoing" and "rejected" map to the same
    // red, and any unknown value gets gray.
    item.display_status_label?.takeIf { it.isNotBlank() }?.let { label ->
        val color = when (item.display_status) {
            "ongoing", "rejected" -> Color(0xFFFF4D4F)
            "pending_audit" -> Color(0xFFFFB74D)
            "not_started" -> Color(0xFF4A90E2)
            else -> Color(0xFF999999)
        }
        return ActivityStatusInfo(label, color)
    }

    val status = item.status
    // The pattern has no zone, so times are read in the device's default time zone. parse(String)
    // reads from the start of the text, so trailing characters after the seconds do not cause a
    // failure.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    val now = Date()
    // A missing or unparseable time becomes null, which turns off every branch below that needs
    // it.
    val startTime = try {
        item.start_time?.let { format.parse(it) }
    } catch (e: Exception) {
        null
    }
    val endTime = try {
        item.end_time?.let { format.parse(it) }
    } catch (e: Exception) {
        null
    }
    val deadline = try {
        item.registration_deadline?.let { format.parse(it) }
    } catch (e: Exception) {
        null
    }

    val grayColor = Color(0xFF999999)
    val orangeColor = Color(0xFFFFB74D)
    val redColor = Color(0xFFFF4D4F)
    val blueColor = Color(0xFF4A90E2)

    // The order matters. Cancelled and pending statuses beat any timing, and the time window is
    // checked before the deadline.
    return when {
        status == "cancelled" ->
            ActivityStatusInfo("\u5df2\u53d6\u6d88", grayColor)

        status == "pending" ->
            ActivityStatusInfo("\u5f85\u5ba1\u6838", orangeColor)

        // Both ends are strict: the exact start or end millisecond does not count as in progress.
        startTime != null && endTime != null &&
            now.after(startTime) && now.before(endTime) &&
            status != "cancelled" ->
            ActivityStatusInfo("\u8fdb\u884c\u4e2d", redColor)

        // Any time before the deadline chooses this label, whether or not the start time could be
        // parsed.
        deadline != null && now.before(deadline) && status != "cancelled" ->
            ActivityStatusInfo("\u672a\u5f00\u59cb / \u62a5\u540d\u4e2d", blueColor)

        // The deadline counts as passed when now is after it or equal to it to the millisecond,
        // but only while the start is still ahead.
        deadline != null && startTime != null &&
            (now.after(deadline) || now == deadline) && now.before(startTime) ->
            ActivityStatusInfo("\u672a\u5f00\u59cb / \u62a5\u540d\u622a\u6b62", grayColor)

        // If no branch matches, for example when all three times are null, the label comes from
        // formatStatus with gray.
        endTime != null && now.after(endTime) && status != "cancelled" ->
            ActivityStatusInfo("\u5df2\u7ed3\u675f", grayColor)

        else ->
            ActivityStatusInfo(formatStatus(status), grayColor)
    }
}

/**
 * Maps known status keys to fixed labels. An unknown non-null key is returned unchanged as the
 * label.
 */
fun formatStatus(status: String?): String {
    return when (status) {
        "registered" -> "\u6211\u53c2\u4e0e"
        "active", "ongoing" -> "\u8fdb\u884c\u4e2d"
        "pending" -> "\u5f85\u5ba1\u6838"
        "rejected" -> "\u5df2\u62d2\u7edd"
        "ended" -> "\u5df2\u7ed3\u675f"
        "not_started" -> "\u672a\u5f00\u59cb"
        "created" -> "\u6211\u4e3e\u529e"
        "approved" -> "\u5df2\u901a\u8fc7"
        "published" -> "\u5df2\u53d1\u5e03"
        // A null status yields the same literal as "active" and "ongoing".
        null -> "\u8fdb\u884c\u4e2d"
        else -> status
    }
}

/**
 * Renders the screen inside the app theme, with the default no-op callbacks and the default
 * viewModel() instance.
 */
@Preview
@Composable
fun MyActivityScreenPreview() {
    SilverHairTheme {
        MyActivityScreen()
    }
}
