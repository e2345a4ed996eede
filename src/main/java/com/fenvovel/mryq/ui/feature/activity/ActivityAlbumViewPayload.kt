/*
 * Album page input with the heading texts and image URLs, passed through
 * ActivityAlbumNavigationStore.
 */
package com.fenvovel.mryq.ui.feature.activity

data class ActivityAlbumViewPayload(
    val title: String,
    val timeText: String,
    val locationText: String,
    val images: List<String>
)
