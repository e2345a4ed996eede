/*
 * Draws the activity form's bottom bar as a composable function object with two buttons. The
 * buttons share one 44 dp pill-shaped, bordered row and each takes half its width. The caller
 * supplies the form's MutableState holders. The left button hands them, with onPreview, to
 * openActivityPreview. The right button hands them, with the context, both view models, navigation
 * and the dialog and ID holders, to submitActivityPublish. Because the holders themselves are
 * passed rather than their values, both functions see whatever the form holds at click time, and
 * any writes land in state the caller also observes. isUploadingVideo is a plain Boolean fixed
 * when the object is built, so a change to it only shows in a new instance.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.ui.feature.publish.ReleaseProgramViewModel
import kotlin.Unit

/** 底部栏：预览 → [openActivityPreview]，发布 → [submitActivityPublish]。 */
internal class PublishBottomBarContent(
    private val bottomBarBottomPadding: Float,
    private val lightOrange: Color,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val startTime: MutableState<String>,
    private val endTime: MutableState<String>,
    private val deadlineTime: MutableState<String>,
    private val locationAddress: MutableState<String>,
    private val detailAddress: MutableState<String>,
    private val maxParticipants: MutableState<Int>,
    private val activityType: MutableState<String>,
    private val tagId: MutableState<String>,
    private val customActivityTypeText: MutableState<String>,
    private val isCustomActivityType: MutableState<Boolean>,
    private val images: MutableState<List<String>>,
    private val registrationRequirements: MutableState<String>,
    private val feeDescription: MutableState<String>,
    private val notes: MutableState<String>,
    private val processDescription: MutableState<String>,
    private val onPreview: (ActivityItem) -> Unit,
    private val locationName: MutableState<String>,
    private val locationLatitude: MutableState<Double>,
    private val locationLongitude: MutableState<Double>,
    private val viewModel: PublishActivityViewModel,
    private val isUploadingVideo: Boolean,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val uploadingImages: MutableState<List<Uri>>,
    private val showLocationRequiredDialog: MutableState<Boolean>,
    private val publishedActivityId: MutableState<String?>,
    private val showPublishSuccessDialog: MutableState<Boolean>,
    private val orange: Color,
    private val videoViewModel: ReleaseProgramViewModel,
) : @Composable () -> Unit {
    // Reads uploadingImages.value while composing. Since that is a Compose MutableState, adding or
    // clearing pending uploads recomposes the bar and re-evaluates whether publishing is enabled.
    @Composable
    override fun invoke() {
        // Total height is 56 dp plus the bottom inset, and the padding takes 12 dp on top plus the
        // inset on the bottom, so exactly 44 dp remain for the row. For example, an inset of 34
        // gives 90 dp, and 90 - 12 - 34 = 44. Changing the 56 or the 12 alone would squeeze or
        // leave a gap around the 44 dp row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp + bottomBarBottomPadding.dp)
                .padding(
                    start = 20.dp,
                    top = 12.dp,
                    end = 20.dp,
                    bottom = bottomBarBottomPadding.dp
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // A corner radius of 22 dp is half the 44 dp height, which turns the row into a full
            // pill. Clipping with the same shape keeps the buttons' square inner corners from
            // spilling past the border.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .border(1.dp, lightOrange, RoundedCornerShape(22.dp)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The preview button has no enabled condition, so it stays clickable while
                // publishing is loading or uploads are pending. Its weight of 1f matches the
                // publish button's, splitting the width evenly. Only the left corners are rounded
                // so the pair together fills the pill.
                Button(
                    onClick = {
                        openActivityPreview(
                            onPreview,
                            title = title,
                            description = description,
                            startTime = startTime,
                            endTime = endTime,
                            deadlineTime = deadlineTime,
                            locationAddress = locationAddress,
                            detailAddress = detailAddress,
                            maxParticipants = maxParticipants,
                            activityType = activityType,
                            tagId = tagId,
                            customActivityTypeText = customActivityTypeText,
                            isCustomActivityType = isCustomActivityType,
                            images = images,
                            registrationRequirements = registrationRequirements,
                            feeDescription = feeDescription,
                            notes = notes,
                            processDescription = processDescription,
                            locationName = locationName,
                            locationLatitude = locationLatitude,
                            locationLongitude = locationLongitude
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    shape = RoundedCornerShape(
                        topStart = 22.dp,
                        topEnd = 0.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 22.dp
                    ),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = lightOrange
                    ),
                    contentPadding = PaddingValues(0.dp),
                    content = ActivityPreviewButtonLabel(lightOrange)
                )
                // The publish button is enabled only when all three hold: the view model is not
                // loading, no image URIs are pending upload, and no video is uploading. For
                // example, one URI still in uploadingImages makes the list non-empty and disables
                // the button. The right-corner-only shape mirrors the preview button. The dialog
                // and published-ID holders are passed so submitActivityPublish can write results
                // back to state the caller owns.
                Button(
                    onClick = {
                        submitActivityPublish(
                            context = context,
                            viewModel = viewModel,
                            title = title,
                            description = description,
                            tagId = tagId,
                            startTime = startTime,
                            endTime = endTime,
                            locationLatitude = locationLatitude,
                            locationLongitude = locationLongitude,
                            locationName = locationName,
                            locationAddress = locationAddress,
                            detailAddress = detailAddress,
                            showLocationRequiredDialog = showLocationRequiredDialog,
                            images = images,
                            registrationRequirements = registrationRequirements,
                            feeDescription = feeDescription,
                            notes = notes,
                            processDescription = processDescription,
                            isCustomActivityType = isCustomActivityType,
                            customActivityTypeText = customActivityTypeText,
                            maxParticipants = maxParticipants,
                            deadlineTime = deadlineTime,
                            publishedActivityId = publishedActivityId,
                            showPublishSuccessDialog = showPublishSuccessDialog,
                            onNavigate = onNavigate,
                            videoViewModel = videoViewModel,
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    enabled = !viewModel.isLoading && uploadingImages.value.isEmpty() && !isUploadingVideo,
                    shape = RoundedCornerShape(
                        topStart = 0.dp,
                        topEnd = 22.dp,
                        bottomEnd = 22.dp,
                        bottomStart = 0.dp
                    ),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent
                    ),
                    contentPadding = PaddingValues(0.dp),
                    content = ActivityBarButtonLabel(orange, viewModel)
                )
            }
        }
    }
}
