/*
 * Renders the body of a dialog listing a program's participants: a header row with a centered
 * title and a close icon, a divider, then one of three states chosen from the caller's inputs. The
 * caller owns all state: it passes the loading flag, the participant list and the title, and
 * closing happens only through the onDismiss callback. Nothing here fetches data or remembers
 * anything across recompositions, so every change to what is shown must arrive as new arguments.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.api.content.ProgramParticipant
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders

@Composable
internal fun PerformerManageDialogContent(
    isLoading: Boolean,
    participants: List<ProgramParticipant>,
    title: String,
    onDismiss: () -> Unit,
) {
    // The 16dp outer padding frames the whole dialog body, including the header, the divider and
    // every participant row.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This leading space partly offsets the 18dp close icon on the right, so the weighted
            // title, centered in the leftover width, sits close to the row's middle.
            Spacer(Modifier.width(16.dp))
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The click target is only the icon's 18dp box, and tapping it calls onDismiss
            // directly.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(18.dp).clickable(onClick = onDismiss),
                tint = Color(0xFF999999),
            )
        }
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFF2F2F2))
        Spacer(Modifier.height(10.dp))

        // The branches are checked in order, so the loading message wins even when the list
        // already holds entries. The empty message shows only once loading is false.
        when {
            isLoading ->
                Text(
                    text = "加载中…",
                    modifier = Modifier.padding(vertical = 18.dp).fillMaxWidth(),
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            participants.isEmpty() ->
                Text(
                    text = "暂无参演者",
                    modifier = Modifier.padding(vertical = 18.dp).fillMaxWidth(),
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            else ->
                participants.forEachIndexed { index, p ->
                    val name = p.nickname?.takeIf { it.isNotBlank() } ?: "未命名"
                    // The role text may be null, and a null value drops the second line below.
                    val roleText = localizeParticipantRole(p.role)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null, empty or whitespace-only avatar value falls back to the bundled
                        // placeholder. Any other value is handed to Coil's AsyncImage to load, and
                        // both images are cropped into the same 36dp circle.
                        if (!p.avatar.isNullOrBlank()) {
                            AsyncImage(
                                model = p.avatar,
                                contentDescription = null,
                                modifier = Modifier.size(36.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Image(
                                painter = painterResource(DefaultImagePlaceholders.avatar),
                                contentDescription = null,
                                modifier = Modifier.size(36.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        // The weight lets this column take all the width left after the avatar and
                        // spacer, so long names and roles are cut with an ellipsis on one line
                        // instead of pushing the row wider.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = name,
                                color = Color(0xFF333333),
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // When the role is null, both the 2dp gap and the role line are
                            // skipped, leaving the name alone next to the avatar.
                            if (roleText != null) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = roleText,
                                    color = Color(0xFF999999),
                                    fontSize = 12.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // Dividers go only between rows. With three participants, one appears after
                    // index 0 and one after index 1, but none after index 2, so the list ends
                    // without a trailing line.
                    if (index != participants.lastIndex) {
                        Divider(thickness = 1.dp, color = Color(0xFFF2F2F2))
                    }
                }
        }
    }
}
