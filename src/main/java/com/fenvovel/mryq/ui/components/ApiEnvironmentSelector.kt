/*
 * Two Compose views let the user pick the API origin from ApiEnvironment.servers: an inline column
 * and a version inside a modal bottom sheet. Both show nothing while the selector is hidden, and
 * both start a local `selected` value from ApiEnvironment.currentOrigin(). When a row other than
 * the current one is tapped, they call ApiEnvironment.setOrigin, move the highlight by updating
 * `selected`, and show a success toast. The sheet also closes after any tap. The local value is
 * read only on first composition, so an origin changed elsewhere shows up only after the view
 * leaves and re-enters composition.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.utils.CustomToast

/**
 * 在 [ApiEnvironment.isEnvSelectorVisible] 为 true 时显示的服务器地址选择列表。
 * 选中即通过 [ApiEnvironment.setOrigin] 切换地址。
 */
@Composable
fun ApiEnvironmentSelector(modifier: Modifier = Modifier) {
    // When the selector is hidden the composable emits nothing and creates no state.
    if (!ApiEnvironment.isEnvSelectorVisible()) return

    val ctx = LocalContext.current
    // Setting `selected` triggers recomposition, so isSel is recomputed for every row and the
    // highlight and check icon move together.
    var selected by remember { mutableStateOf(ApiEnvironment.currentOrigin()) }

    Column(modifier.fillMaxWidth()) {
        Text(
            text = "接口地址",
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        // Rows follow the list order and are matched by string equality, so if currentOrigin()
        // returns a value not in servers, no row is highlighted.
        ApiEnvironment.servers.forEachIndexed { idx, url ->
            val isSel = url == selected
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Tapping the already selected row does nothing. Otherwise the origin is
                        // set first, then the local highlight and toast follow.
                        if (url != selected) {
                            ApiEnvironment.setOrigin(url)
                            selected = url
                            CustomToast.success(ctx, "已切换")
                        }
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = url,
                    color = if (isSel) Color(0xFFFF6A2A) else Color(0xFF333333),
                    fontSize = 14.sp,
                    fontWeight = if (isSel) FontWeight.Medium else FontWeight.Normal,
                    modifier = Modifier.weight(1f)
                )
                // Only the selected row gets the check icon, which is decorative and has no
                // content description.
                if (isSel) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = Color(0xFFFF6A2A)
                    )
                }
            }
            // Dividers go between rows only. With three servers, indices 0 and 1 get one and index
            // 2, the lastIndex, does not.
            if (idx < ApiEnvironment.servers.lastIndex) {
                HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))
            }
        }
    }
}

/** 以 Modal Bottom Sheet 方式呈现地址选择列表，点击任一地址后关闭 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApiEnvironmentBottomSheet(onDismiss: () -> Unit) {
    // When hidden, onDismiss is called directly during composition and no sheet is shown, so the
    // caller can drop whatever flag asked for it.
    if (!ApiEnvironment.isEnvSelectorVisible()) {
        onDismiss()
        return
    }
    val ctx = LocalContext.current
    // Like the inline view, this starts from the current origin each time the sheet enters
    // composition.
    var selected by remember { mutableStateOf(ApiEnvironment.currentOrigin()) }

    // skipPartiallyExpanded opens the sheet straight to full height. Swiping down or tapping the
    // scrim reports through onDismissRequest.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White
    ) {
        // navigationBarsPadding keeps the last row clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
        ) {
            Text(
                text = "选择接口地址",
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 10.dp)
            )
            ApiEnvironment.servers.forEachIndexed { idx, url ->
                val isSel = url == selected
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // A real switch happens only for a different URL, but the onDismiss
                            // call below runs after every tap. Tapping the current row simply
                            // closes the sheet.
                            if (url != selected) {
                                ApiEnvironment.setOrigin(url)
                                selected = url
                                CustomToast.success(ctx, "已切换")
                            }
                            onDismiss()
                        }
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = url,
                        color = if (isSel) Color(0xFFFF6A2A) else Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = if (isSel) FontWeight.Medium else FontWeight.Normal,
                        modifier = Modifier.weight(1f)
                    )
                    if (isSel) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            tint = Color(0xFFFF6A2A)
                        )
                    }
                }
                // Uses the same between-rows divider rule as the inline list, so no line is drawn
                // under the last server.
                if (idx < ApiEnvironment.servers.lastIndex) {
                    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))
                }
            }
        }
    }
}
