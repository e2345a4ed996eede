/*
 * Extension functions that pick one cover image URL for each shareable item type, returning null
 * when every candidate field is null or blank.
 */
package com.fenvovel.mryq.share

import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.model.UserCourseItem

fun ActivityItem.shareCoverUrl(): String? =
    cover?.trim()?.takeIf { it.isNotBlank() } ?: images?.firstOrNull { it.isNotBlank() }

fun InterestCourseItem.shareCoverUrl(): String? =
    cover_image?.trim()?.takeIf { it.isNotBlank() } ?: cover.trim().takeIf { it.isNotBlank() }

fun UserCourseItem.shareCoverUrl(): String? =
    cover.trim().takeIf { it.isNotBlank() }

fun ProgramItem.shareCoverUrl(): String? =
    cover_image.trim().takeIf { it.isNotBlank() }

/**
 * A video cover wins; otherwise cover is split on commas and its first non-blank trimmed entry is
 * used, so " , a.jpg,b.jpg" gives "a.jpg".
 */
fun TopicDetail.shareCoverUrl(): String? =
    video_cover?.trim()?.takeIf { it.isNotBlank() }
        ?: cover?.split(",")?.map { it.trim() }?.firstOrNull { it.isNotBlank() }
