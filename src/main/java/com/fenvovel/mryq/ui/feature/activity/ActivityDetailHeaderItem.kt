/*
 * Renders the top of an activity detail list as a full-width white column. The cover section
 * appears only when the activity yields cover images, and the overview section always follows it.
 * Tapping the cover navigates to a video route built from the activity's video URL, type and ID.
 * The tap does nothing in preview mode or when the URL is blank. The shared preview state is
 * handed to the cover section unchanged.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.detailCoverImages
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes

internal class ActivityDetailHeaderItem(
    private val activity: ActivityItem,
    private val isPreview: Boolean,
    private val onNavigate: (String) -> Unit,
    private val coverPreviewState: FeedImagePreviewState
) {
    @Composable
    fun LazyItemScope.ActivityDetailHeaderItem() {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The cover list is recomputed only when the activity changes, not on every
            // recomposition.
            val coverImages = remember(activity) { activity.detailCoverImages() }
            if (coverImages.isNotEmpty()) {
                ActivityDetailCoverSection(
                    images = coverImages,
                    videoUrl = activity.video_url,
                    onClick = remember(isPreview, activity, onNavigate) {
                            {
                                if (!isPreview) {
                                    // A null URL becomes empty through orEmpty, so activities
                                    // without a video, or with only whitespace, ignore the tap.
                                    val videoUrl = activity.video_url.orEmpty()
                                    if (videoUrl.isNotBlank()) {
                                        onNavigate(
                                            CommonRoutes.video(
                                                url = videoUrl,
                                                type = "activity",
                                                id = activity.activity_id,
                                            ),
                                        )
                                    }
                                }
                            }
                    },
                    coverPreviewState = coverPreviewState,
                )
            }
            // This stays outside the cover check, so an activity with no cover images still shows
            // its overview directly under the top of the column.
            ActivityDetailOverviewSection(activity = activity)
        }
    }
}
