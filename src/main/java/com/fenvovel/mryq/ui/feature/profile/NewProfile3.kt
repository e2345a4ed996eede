/*
 * Renders a profile screen in Compose: a cropped background image sits under a LazyColumn holding
 * a settings icon, an avatar/name/bio header, a stats row, an orders card, menu content and an
 * invite card, with an image preview overlay and three invite-code dialogs drawn above it. On
 * first composition it asks ProfileViewModel for user info and the user summary. Two
 * LaunchedEffects copy each Resource.Success payload into local state, which starts from
 * AuthStorage values and fixed default strings. The invite dialogs are driven by remembered
 * MutableState objects passed by reference into helper calls: confirming a code launches
 * InviteCodeLookup, confirming the join dialog launches BindUplineCall, and closeInviteFlow resets
 * the shared flow state. The smaller composables below draw the stat, card, grid and list rows.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.invite.InviteApiService
import com.fenvovel.mryq.api.invite.InviterInfoData
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.Resource
import com.fenvovel.mryq.ui.components.FeedImagePreviewOverlay
import com.fenvovel.mryq.ui.components.NetworkAvatarImage
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import com.fenvovel.mryq.ui.feature.profile.components.ConfirmJoinTeamDialog
import com.fenvovel.mryq.ui.feature.profile.components.EnterInviteCodeDialog
import com.fenvovel.mryq.ui.feature.profile.components.MyInviteCodeDialog
import com.fenvovel.mryq.ui.feature.profile.components.copyTextToClipboard
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.stableStatusBarsPadding
import kotlinx.coroutines.launch

/**
 * onNavigate receives route strings from every clickable item on the screen. viewModel defaults to
 * the instance that viewModel() obtains, so callers only pass one to supply their own.
 */
@Composable
fun NewProfile3Screen(
    onNavigate: (String) -> Unit = {},
    viewModel: ProfileViewModel = viewModel()
) {
    val context = LocalContext.current
    val previewState = rememberFeedImagePreviewState()
    val scope = rememberCoroutineScope()
    // Both services are remembered, so each is created once while this screen stays in composition
    // rather than again on every recomposition.
    val inviteApi = remember { NetworkManager.create(InviteApiService::class.java) }
    val userApi = remember { NetworkManager.create(UserApiService::class.java) }
    // These are kept as MutableState objects rather than delegated vars so the same holders can be
    // handed to helper functions that read and write .value.
    val showEnterInviteCodeDialog = remember { mutableStateOf(false) }
    val showConfirmJoinTeamDialog = remember { mutableStateOf(false) }
    val showMyInviteCodeDialog = remember { mutableStateOf(false) }
    val inviteCodeInput = remember { mutableStateOf("") }
    val inviterInfo = remember { mutableStateOf<InviterInfoData?>(null) }
    val enterInviteCodeDialogLoading = remember { mutableStateOf(false) }
    val confirmJoinTeamDialogLoading = remember { mutableStateOf(false) }
    val myInviteCode = remember { mutableStateOf("") }
    val isMyInviteCodeLoading = remember { mutableStateOf(false) }

    // This bundles the six states of the enter-code and join-team flow. The my-invite-code dialog
    // state is not part of it and is reset in that dialog's own onDismiss.
    fun closeInviteFlow() = dismissInviteFlow(showEnterInviteCodeDialog, showConfirmJoinTeamDialog, inviteCodeInput, inviterInfo, enterInviteCodeDialogLoading, confirmJoinTeamDialogLoading)

    // The Unit key runs this once each time the screen enters composition, so returning to the
    // screen fetches both requests again.
    LaunchedEffect(Unit) {
        viewModel.fetchUserInfo()
        viewModel.fetchUserSummary()
    }

    val userInfoState by viewModel.userInfoState.collectAsState()

    // Initial values come from AuthStorage so the header has something to show before the network
    // answers. A null stored nickname falls back to the default name.
    var userName by remember { mutableStateOf(AuthStorage.getNickname() ?: "小问伴") }
    var avatarUrl by remember { mutableStateOf(AuthStorage.getAvatar()) }
    var userBio by remember { mutableStateOf("这个人很懒，什么都没写~") }
    var userGender by remember { mutableStateOf<String?>(null) }
    // Nothing in this function reassigns userId, so it keeps the stored value and spaceRoute is
    // computed only once.
    var userId by remember { mutableStateOf<String?>(AuthStorage.getUserId()) }
    
    // The counts are held as strings because they are displayed as text and passed straight to the
    // stats row.
    val fansCount = remember { mutableStateOf("0") }
    val followCount = remember { mutableStateOf("0") }
    val msgCount = remember { mutableStateOf("0") }

    val userSummaryState by viewModel.userSummaryState.collectAsState()
    
    // 个人空间路由，去掉 "ID:" 前缀
    val spaceRoute = remember(userId) {
        // A stored id of "ID:123" gives Routes.space("123"), while a null id passes null through.
        Routes.space(userId?.replace("ID:", ""))
    }

    // This is keyed on the state value, so it reruns whenever the flow emits a different Resource.
    // Non-success states leave the current fields unchanged.
    LaunchedEffect(userInfoState) {
        val state = userInfoState
        if (state is Resource.Success) {
            state.data?.let {
                // A null nickname keeps the current name, but avatar and gender are overwritten
                // even when null. For the bio, an empty string becomes the default text and null
                // keeps the current bio.
                userName = it.nickname ?: userName
                avatarUrl = it.avatar
                userBio = it.bio?.ifEmpty { "这个人很懒，什么都没写~" } ?: userBio
                userGender = it.gender
                
                // 仅当资料属于当前登录用户时，保存昵称和头像到本地
                val currentUserId = AuthStorage.getUserId()
                // Saving is skipped only when is_self is explicitly false or a non-blank user_id
                // differs from the stored id. For example, is_self = null with a blank user_id
                // still saves. The values written are the ones just merged above, including the
                // name fallback.
                if (it.is_self != false && (it.user_id.isNullOrBlank() || it.user_id == currentUserId)) {
                    AuthStorage.saveNickname(userName)
                    AuthStorage.saveAvatar(avatarUrl)
                }
            }
        }
    }

    // Each numeric field is stringified, so followersCount 12 shows as "12". Non-success states
    // keep the previous counts.
    LaunchedEffect(userSummaryState) {
        val state = userSummaryState
        if (state is Resource.Success) {
            state.data?.let {
                fansCount.value = it.followersCount.toString()
                followCount.value = it.followingCount.toString()
                msgCount.value = it.unreadCount.toString()
            }
        }
    }

    // Children of the Box draw in order: background, list, preview overlay, then whichever dialogs
    // are open, so the dialogs always sit on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // 背景层
        Image(
            painter = painterResource(R.drawable.big_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(400.dp),
            contentScale = ContentScale.Crop,
            alpha = 0.6f
        )

        // 主列表
        LazyColumn(
            modifier = Modifier.fillMaxSize().stableStatusBarsPadding()
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    // A literal "settings" string is passed as the route here, unlike the Routes
                    // constants used elsewhere.
                    Icon(
                        painter = painterResource(android.R.drawable.ic_menu_manage),
                        contentDescription = "设置",
                        modifier = Modifier.size(24.dp).clickable { onNavigate("settings") },
                        tint = Color(0xFF333333)
                    )
                }
            }

            item {
                Row(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    // clip comes before border, so the 2dp white border is drawn along the
                    // circular outline.
                    NetworkAvatarImage(avatarUrl = avatarUrl, contentDescription = "头像", modifier = Modifier.size(70.dp).clip(CircleShape).border(2.dp, Color.White, CircleShape))
                    Spacer(modifier = Modifier.width(15.dp))
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(userName, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF202020))
                        }
                        Text(userBio, fontSize = 13.sp, color = Color(0xFFB0B3B8))
                    }
                }
            }

            // The MutableState holders themselves are passed in, so the row reads the latest
            // values set by the summary effect.
            item { NewProfile3StatsRow(onNavigate, spaceRoute, context, fansCount, followCount, msgCount) }

            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CardItemTop(iconRes = android.R.drawable.ic_menu_agenda, title = "我的订单") { onNavigate(Routes.MY_ORDERS) }
                }
            }

            // The NewProfile3ItemContent built from onNavigate is used as the receiver, and
            // invoke() is called on it inside this item.
            item { with(NewProfile3ItemContent(onNavigate)) { invoke() } }

            item {
                // InviteCardItem is built with the shared invite states and API, then the result
                // is invoked with this LazyItemScope.
                InviteCardItem(onNavigate, scope, userApi, context, inviteCodeInput, inviterInfo, showEnterInviteCodeDialog, showMyInviteCodeDialog, myInviteCode, isMyInviteCodeLoading)(this)
            }
        }

        FeedImagePreviewOverlay(previewState)

        // 邀请码相关弹窗
        if (showEnterInviteCodeDialog.value) {
            // onInviteCodeChange trims every edit, so leading and trailing spaces never reach
            // inviteCodeInput.
            EnterInviteCodeDialog(
                inviteCode = inviteCodeInput.value,
                onInviteCodeChange = { inviteCodeInput.value = it.trim() },
                onDismiss = { closeInviteFlow() },
                onConfirm = {
                    val code = inviteCodeInput.value.trim()
                    if (code.isBlank()) {
                        // A blank code shows a warning and launches nothing, so the loading flag
                        // stays false.
                        CustomToast.warning(context, "请输入邀请码")
                    } else {
                        enterInviteCodeDialogLoading.value = true
                        // Loading is set to true before the launch. InviteCodeLookup is passed
                        // this loading state together with inviterInfo and both dialog flags.
                        scope.launch { InviteCodeLookup(context, inviteApi, code, inviterInfo, showEnterInviteCodeDialog, showConfirmJoinTeamDialog, enterInviteCodeDialogLoading)() }
                    }
                },
                loading = enterInviteCodeDialogLoading.value
            )
        }

        if (showConfirmJoinTeamDialog.value) {
            // While inviterInfo is null, the dialog shows the fallback label instead of a name.
            ConfirmJoinTeamDialog(
                inviterDisplayName = inviterInfo.value?.displayName() ?: "推广员",
                onDismiss = { closeInviteFlow() },
                onBack = { closeInviteFlow() },
                onConfirm = {
                    val code = inviteCodeInput.value.trim()
                    if (code.isBlank()) {
                        // The code is read again from inviteCodeInput, which closeInviteFlow
                        // resets, so a blank value here only warns and sends no bind request.
                        CustomToast.warning(context, "邀请码无效")
                    } else {
                        confirmJoinTeamDialogLoading.value = true
                        // BindUplineCall receives every flow state, including both loading flags
                        // and the input, along with the code.
                        scope.launch { BindUplineCall(context, inviteApi, code, showEnterInviteCodeDialog, showConfirmJoinTeamDialog, inviteCodeInput, inviterInfo, enterInviteCodeDialogLoading, confirmJoinTeamDialogLoading)() }
                    }
                },
                loading = confirmJoinTeamDialogLoading.value
            )
        }

        // Dismissing clears myInviteCode, so the next opening starts from an empty code.
        if (showMyInviteCodeDialog.value) {
            MyInviteCodeDialog(
                inviteCode = myInviteCode.value,
                loading = isMyInviteCodeLoading.value,
                onDismiss = {
                    showMyInviteCodeDialog.value = false
                    myInviteCode.value = ""
                },
                onCopy = {
                    if (myInviteCode.value.isNotBlank()) {
                        // Copy does nothing while the code is blank, for example before it has
                        // loaded.
                        copyTextToClipboard(context, myInviteCode.value)
                        CustomToast.success(context, "邀请码已复制")
                    }
                }
            )
        }
    }
}

/**
 * The whole column is the click target, and the default onClick does nothing.
 */
@Composable
fun StatItem3(value: String, label: String, onClick: () -> Unit = {}) {
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
        Spacer(modifier = Modifier.height(2.dp))
        Text(label, fontSize = 12.sp, color = Color(0xFF666666))
    }
}

@Composable
fun StatItem3WithBadge(value: String, label: String, badge: String = "", onClick: () -> Unit = {}) {
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box {
            // The 16dp end padding leaves room for the badge, which is aligned to the Box's
            // top-end corner over the number.
            Text(
                text = value,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF333333),
                modifier = Modifier.padding(top = 4.dp, end = 16.dp)
            )
            // The badge is hidden for "" and for "0", so "3" shows a badge and "0" shows none.
            if (badge.isNotEmpty() && badge != "0") {
                Surface(
                    color = Color(0xFFFF4D4F),
                    shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomEnd = 8.dp, bottomStart = 2.dp),
                    modifier = Modifier.align(Alignment.TopEnd)
                ) {
                    Text(
                        text = badge,
                        color = Color.White,
                        fontSize = 9.sp,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(2.dp))
        Text(label, fontSize = 12.sp, color = Color(0xFF666666))
    }
}

@Composable
fun RowScope.CardItemTop(iconRes: Int, title: String, onClick: () -> Unit) {
    // weight(1f) is only available in RowScope, which is why this is a RowScope extension. Sibling
    // cards in the same Row split its width equally.
    Surface(modifier = Modifier.weight(1f).clickable { onClick() }, shape = RoundedCornerShape(12.dp), color = Color(0xFFFFF8F8), shadowElevation = 1.dp) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(28.dp), tint = Color(0xFFFDC912))
            Spacer(modifier = Modifier.height(6.dp))
            Text(title, fontSize = 14.sp, color = Color.Black, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// 复用这个组件画个项
@Composable
fun RowScope.GridItem(iconRes: Int, title: String, isBold: Boolean = false, onClick: () -> Unit) {
    // Each item takes an equal share of the row through weight(1f). isBold only changes the
    // title's font weight.
    Column(
        modifier = Modifier.weight(1f).clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = title,
            fontSize = 13.sp,
            color = Color(0xFF333333),
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
fun RowScope.OrderGridItem(iconRes: Int, title: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.weight(1f).clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 28dp Box with Crop makes icons of any aspect ratio fill the same square.
        Box(modifier = Modifier.size(28.dp)) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = title,
            fontSize = 11.sp,
            color = Color(0xFF666666)
        )
    }
}

@Composable
fun ListItemRow(
    iconRes: Int,
    title: String,
    tint: Color = Color.Unspecified,
    iconSize: androidx.compose.ui.unit.Dp = 20.dp,
    onClick: () -> Unit
) {
    // clickable is applied before padding, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Color.Unspecified, the default, draws the drawable with its own colors as an Image. Any
        // other tint switches to Icon with that tint applied.
        if (tint == Color.Unspecified) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(iconSize)
            )
        } else {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = tint
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = title,
            fontSize = 15.sp,
            color = Color(0xFF333333)
        )
    }
}

@Preview
@Composable
fun NewProfile3ScreenPreview() {
    // The preview calls the screen with its defaults, including the viewModel() default.
    NewProfile3Screen()
}
