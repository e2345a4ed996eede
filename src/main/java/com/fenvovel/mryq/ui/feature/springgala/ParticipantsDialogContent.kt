/*
 * Renders the body of a participants dialog: a header with a centered title and close icon, a
 * divider, then one of three states. Participants are first reduced to distinct, non-blank display
 * names. The loading flag takes priority, an empty result shows a placeholder line, and otherwise
 * each name gets its own single-line row. It holds no state, so the caller supplies the list, the
 * loading flag and the dismiss callback, and must recompose with new values to change what is
 * shown.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.content.ProgramParticipant
import com.fenvovel.mryq.api.content.displayName

/**
 * 参演名单弹窗内容组件，负责展示节目参演者名单
 * @param participants 参演者列表
 * @param isLoading 是否正在加载
 * @param title 弹窗标题
 * @param onDismiss 关闭弹窗回调
 */
@Composable
private fun ParticipantsDialogContent(
    participants: List<ProgramParticipant>,
    isLoading: Boolean,
    title: String,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 16dp spacer on the left roughly balances the 18dp close icon on the right,
            // keeping the weighted title near the row's center.
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Tapping the icon only invokes onDismiss; actually closing the dialog is left to the
            // caller.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .clickable { onDismiss() },
                tint = Color(0xFF999999),
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        HorizontalDivider(
            thickness = 1.dp,
            color = Color(0xFFF2F2F2),
        )
        Spacer(modifier = Modifier.height(10.dp))

        // Null names from displayName are dropped, blank ones removed and duplicates collapsed in
        // first-seen order, e.g. A, null, " ", A, B becomes A, B; this runs on every
        // recomposition, even while loading.
        val names = participants
            .mapNotNull { it.displayName() }
            .filter { it.isNotBlank() }
            .distinct()

        // Loading is checked first, so names already present stay hidden until isLoading turns
        // false.
        if (isLoading) {
            Text(
                text = "加载中…",
                modifier = Modifier
                    .padding(vertical = 18.dp)
                    .fillMaxWidth(),
                color = Color(0xFF999999),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        } else if (names.isEmpty()) {
            // Shown when participants is empty or every entry yields a null or blank name.
            Text(
                text = "暂无参演者",
                modifier = Modifier
                    .padding(vertical = 18.dp)
                    .fillMaxWidth(),
                color = Color(0xFF999999),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            names.forEachIndexed { idx, name ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the name fill the row, and long names are cut to one line
                    // with an ellipsis.
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Dividers go only between rows: three names give two dividers, a single name
                // gives none.
                if (idx != names.lastIndex) {
                    Divider(
                        thickness = 1.dp,
                        color = Color(0xFFF2F2F2),
                    )
                }
            }
        }
    }
}
