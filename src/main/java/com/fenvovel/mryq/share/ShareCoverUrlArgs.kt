@file:JvmName("ShareCoverUrlArgs")

package com.fenvovel.mryq.share

import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.InterestCourseItem

// shareCoverUrl(item) / ::shareCoverUrl forms of the extensions in ShareCoverUrls.kt; kept in
// their own file so the JVM names of the two forms do not clash.

fun shareCoverUrl(item: ActivityItem): String? = item.shareCoverUrl()

fun shareCoverUrl(item: InterestCourseItem): String? = item.shareCoverUrl()

fun shareCoverUrl(item: ProgramItem): String? = item.shareCoverUrl()

fun shareCoverUrl(item: TopicDetail): String? = item.shareCoverUrl()
