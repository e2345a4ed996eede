/*
 * Draws one card for a favorited activity: a clickable summary row with cover, title, time,
 * location and a status tag, and, only when the user is registered, an action area of four
 * buttons. All data and callbacks come in through the constructor, and the layout is built by
 * calling invoke from inside a ColumnScope. The card never performs navigation, chat or
 * cancellation itself; it forwards clicks to the supplied lambdas or sets the caller's
 * MutableState flags to true. It only ever sets those dialog flags to true and never resets them,
 * so the caller must clear them after the dialogs close.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.ui.navigation.routes.ProfileRoutes
import com.fenvovel.mryq.utils.CustomToast

/**
 * Holds the card's inputs for one render; showCheckinDialog, showExitDialog and
 * isCancellingRegistration are MutableState objects owned by the caller, so writes here reach the
 * caller's dialogs and reads track the caller's progress.
 */
internal class FavoriteActivityCardContent(
    private val onClick: () -> Unit,
    private val isRegistered: Boolean,
    private val cover: String?,
    private val title: String,
    private val statusInfo: FavoriteActivityCardStatus,
    private val timeText: String,
    private val locationText: String,
    private val openGroupChat: () -> Unit,
    private val activity: ActivityItem?,
    private val context: Context,
    private val showCheckinDialog: MutableState<Boolean>,
    private val activityId: String,
    private val onNavigate: (String) -> Unit,
    private val canUnregister: Boolean,
    private val showExitDialog: MutableState<Boolean>,
    private val isCancellingRegistration: MutableState<Boolean>
) {
/**
 * Being an extension on ColumnScope, this can only be called from within a Column (or another
 * ColumnScope receiver); the card's content is laid out in its own full-width Column inside that
 * scope.
 */
@Composable
    fun ColumnScope.invoke() {
        Column(modifier = Modifier.fillMaxWidth()) {
            // clickable comes before padding, so the whole 12dp-padded area of the summary row
            // triggers onClick, not just the inner content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // A blank cover is turned into a null model, so for example "  " loads nothing
                // rather than attempting a request with an empty address; the 72dp image is
                // cropped into rounded corners.
                AsyncImage(
                    model = cover?.takeIf { it.isNotBlank() },
                    contentDescription = title,
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) gives this Box the width left after the 72dp image and 10dp spacer; a
                // Box is used so the status tag can overlay the text column.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .width(0.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The 52dp end padding keeps the up-to-two-line title clear of the status
                        // tag pinned at the Box's top-end corner; the lines below do not reserve
                        // that space.
                        Text(
                            text = title,
                            color = favoriteTextDark,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 21.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(end = 52.dp)
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = timeText,
                            color = favoriteTextGray,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = locationText,
                            color = favoriteTextGray,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Declared after the text column, so within the Box it is drawn on top of it,
                    // aligned to the top-end corner.
                    FavoriteActivityStatusTag(
                        label = statusInfo.label,
                        isEnded = statusInfo.isEnded,
                        modifier = Modifier.align(Alignment.TopEnd)
                    )
                }
            }

            // The divider and both button rows appear only for registered users; otherwise the
            // card ends after the summary row.
            if (isRegistered) {
                HorizontalDivider(
                    thickness = 1.dp,
                    color = Color(0xFFF5F5F5)
                )
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        FavoriteFilledButton(
                            text = "进入活动群",
                            modifier = Modifier.weight(1f),
                            onClick = openGroupChat
                        )
                        // The check-in code is read from activity when the button is clicked, so a
                        // null activity or a null or blank checkin_code shows a toast instead of
                        // opening the dialog; the lambda is rebuilt whenever activity, context or
                        // the flag object changes.
                        val onOpenCheckinCode = remember(activity, context, showCheckinDialog) {
                            {
                                val checkinCode = activity?.checkin_code
                                if (!checkinCode.isNullOrBlank()) {
                                    showCheckinDialog.value = true
                                } else {
                                    CustomToast.info(context, "暂无签到码")
                                }
                            }
                        }
                        FavoriteOrangeOutlineButton(
                            text = "签到码",
                            modifier = Modifier.weight(1f),
                            onClick = onOpenCheckinCode
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A non-blank activityId opens that activity's own order route; a blank id
                        // falls back to the general order list, e.g. "" leads to
                        // onNavigate(ProfileRoutes.myOrders(0)).
                        val onViewOrders = remember(activityId, onNavigate) {
                            {
                                if (activityId.isNotBlank()) {
                                    onNavigate(InterestRoutes.activityOrder(activityId))
                                } else {
                                    onNavigate(ProfileRoutes.myOrders(0))
                                }
                            }
                        }
                        FavoriteGrayOutlineButton(
                            text = "查看订单",
                            modifier = Modifier.weight(1f),
                            onClick = onViewOrders
                        )
                        // Clicking does not cancel anything here; it only sets showExitDialog to
                        // true so the caller can show its confirmation.
                        val onRefund = remember(showExitDialog) {
                            {
                                showExitDialog.value = true
                            }
                        }
                        // Enabled only while canUnregister is true and no cancellation is in
                        // progress; reading isCancellingRegistration.value here makes the button
                        // recompose and re-enable when the caller flips that flag back.
                        FavoriteGrayOutlineButton(
                            text = "退报名",
                            modifier = Modifier.weight(1f),
                            enabled = canUnregister && !isCancellingRegistration.value,
                            onClick = onRefund
                        )
                    }
                }
            }
        }
    }
}
