/*
 * Shows a modal bottom sheet that loads the user's joined groups once through
 * PosterGroupShare.loadJoinedGroups and lists them as share targets. The load result fills two
 * pieces of local state, the group list and a status message. The message line stands in for the
 * list while loading, after an error, or when no groups come back. The caller's isSharing flag is
 * read twice: through rememberUpdatedState for the sheet's dismiss checks, and directly for the
 * row content.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.network.NetworkResult

/** 选择要分享到的群聊（我加入的群）。分享进行中不能关闭，也不能再选。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityGroupPickerSheet(
    isSharing: Boolean,
    onDismiss: () -> Unit,
    onSelectGroup: (PosterShareGroup) -> Unit,
) {
    // Stays empty until a successful load. An error leaves it empty, so only the message shows.
    var groups by remember { mutableStateOf<List<PosterShareGroup>>(emptyList()) }
    // Starts as the loading text and becomes null only when a load returns at least one group.
    var message by remember { mutableStateOf<String?>("加载中...") }
    // Keyed on Unit, so the load runs once while the sheet stays in composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        when (val result = PosterGroupShare.loadJoinedGroups()) {
            is NetworkResult.Success -> {
                groups = result.data
                message = if (result.data.isEmpty()) "暂无可分享的群聊" else null
            }
            is NetworkResult.Error -> message = result.exception.message ?: "加载群聊失败"
        }
    }
    // The confirmValueChange lambda below is remembered together with the sheet state. It reads
    // this wrapper so it sees the current isSharing, not the value from first composition.
    val sharing by rememberUpdatedState(isSharing)
    // Blocks only the move to Hidden while sharing, so swiping down does nothing then. Other sheet
    // transitions are still allowed.
    val sheetState = rememberModalBottomSheetState(confirmValueChange = { it != SheetValue.Hidden || !sharing })
    // Scrim taps and back presses also arrive here and are ignored while sharing.
    ModalBottomSheet(onDismissRequest = { if (!sharing) onDismiss() }, sheetState = sheetState, containerColor = Color.White) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding()) {
            Text(text = "分享到群聊", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A))
            message?.let { Text(text = it, fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(vertical = 24.dp)) }
            val item = ActivityGroupPickerItemContent(groups, isSharing, onSelectGroup)
            // Capped at 420 dp, so a long group list scrolls inside the sheet instead of growing
            // it.
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                items(
                    count = groups.size,
                    key = ActivityGroupPickerKeyLambda({ it.groupId }, groups),
                    contentType = ActivityGroupPickerContentTypeLambda(ActivityGroupPickerDefaultContentType, groups),
                ) { index -> item.invoke(this, index) }
            }
        }
    }
}

@Composable
internal fun PosterGroupPickerItem(group: PosterShareGroup, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 40 dp box is clipped to a circle, so any avatar image is cropped round.
        Box(modifier = Modifier.size(40.dp).clip(CircleShape)) { PosterGroupAvatarImage(LocalContext.current, group) }
        Spacer(modifier = Modifier.width(12.dp))
        // Disabled rows only change the text colour here; the Row above also turns off the click.
        Text(text = group.name, fontSize = 15.sp, color = if (enabled) Color(0xFF333333) else Color(0xFF999999))
    }
}
