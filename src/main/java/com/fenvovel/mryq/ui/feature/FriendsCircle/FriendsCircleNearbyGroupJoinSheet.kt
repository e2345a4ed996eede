/*
 * Shows a modal bottom sheet for a nearby group entry and picks one primary action for it. When
 * the item carries an activity id, a keyed effect fetches participation status and then activity
 * detail, storing both in state that resets whenever the id changes. Organizer status,
 * registration, group entry and the chosen action are derived from that state on each
 * recomposition. The action and the caller's callbacks are passed to a content composable inside
 * the sheet. A small row composable pairs an icon with grey text.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.api.activity.ActivityParticipationData
import com.fenvovel.mryq.api.content.NearbyContentItem
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.isCurrentUserOrganizer
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast

/**
 * 好友圈「附近群聊」点击后弹出的底部弹框：按报名状态与组织者身份决定主按钮（进群、查看活动、已报名或报名）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsCircleNearbyGroupJoinSheet(
    item: NearbyContentItem,
    onDismiss: () -> Unit,
    onRegisterActivity: (String) -> Unit,
    onLearnActivity: (String) -> Unit,
    onEnterGroup: (String, String) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Trimming and orEmpty turn a null or whitespace-only id into a blank string, so the later
    // checks only need isBlank or isNotBlank.
    val activityId = item.activityId?.trim().orEmpty()
    val groupId = item.groupId?.trim().orEmpty()
    val displayGroupName = item.displayGroupName
    val repository = remember { ActivityRemoteRepository() }
    // Keying remember on activityId drops results from a previous activity when the sheet is
    // reused for a different one.
    var participationData by remember(activityId) { mutableStateOf<ActivityParticipationData?>(null) }
    var activityDetail by remember(activityId) { mutableStateOf<ActivityItem?>(null) }
    // Starts true only when there is an id to fetch, so a sheet without an activity never enters
    // the loading state.
    var isLoading by remember(activityId) { mutableStateOf(activityId.isNotBlank()) }

    LaunchedEffect(activityId) {
        // With no activity to query, any earlier state is cleared and both network calls are
        // skipped.
        if (activityId.isBlank()) {
            isLoading = false
            participationData = null
            activityDetail = null
            return@LaunchedEffect
        }
        isLoading = true
        // The two requests run one after the other. A participation failure shows a toast and
        // leaves the value null, while a failed detail call below is silently treated as null.
        participationData = when (val result = repository.getActivityParticipation(activityId)) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                CustomToast.failure(context, result.exception.message ?: "获取报名状态失败")
                null
            }
        }
        activityDetail = when (val result = repository.getActivityDetail(activityId)) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> null
        }
        isLoading = false
    }

    // Any one of the item, the fetched detail or the participation data marking the user as
    // organizer is enough.
    val isOwner = item.isCurrentUserOrganizer() ||
        activityDetail?.isCurrentUserOrganizer() == true ||
        participationData?.isOrganizer() == true
    // Organizers count as registered even when participation data is missing or says otherwise.
    val registered = participationData?.isRegistered() == true || isOwner
    // Entering needs a group id plus either registration or the item's canJoin flag. A null
    // canJoin counts as false.
    val canEnterGroup = groupId.isNotBlank() && (registered || item.canJoin == true)
    // Branch order sets the priority: loading, then entering the group, then viewing as organizer,
    // then registered, then register. For example, a blank groupId with an organizer and
    // activityId "a1" gives ViewActivity("a1"). The same case without organizer or registration
    // gives Register("a1").
    val primaryAction = when {
        isLoading -> NearbyGroupPrimaryAction.Loading
        canEnterGroup -> NearbyGroupPrimaryAction.EnterGroup(groupId, displayGroupName)
        isOwner && activityId.isNotBlank() -> NearbyGroupPrimaryAction.ViewActivity(activityId)
        registered -> NearbyGroupPrimaryAction.Registered
        else -> NearbyGroupPrimaryAction.Register(activityId)
    }
    // Remembered so the same shape instance is reused across recompositions.
    val bottomShape = remember { RoundedCornerShape(8.dp) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
    ) {
        FriendsCircleNearbyGroupJoinSheetContent(
            isOrganizer = isOwner,
            primaryAction = primaryAction,
            actionButtonShape = bottomShape,
            onEnterGroupChat = onEnterGroup,
            onRegisterActivity = onRegisterActivity,
            onLearnActivity = onLearnActivity,
            activityId = activityId,
            onDismiss = onDismiss,
            item = item,
            groupName = displayGroupName,
            canEnterGroup = canEnterGroup,
        )
    }
}

@Composable
internal fun NearbyGroupFeatureRow(iconRes: Int, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(10.dp))
        // The icon and the text are vertically centred with a fixed 10 dp gap between them.
        Text(text = text, color = Color(0xFF666666), fontSize = 14.sp)
    }
}
