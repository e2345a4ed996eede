package com.fenvovel.mryq.ui.feature.video

/**
 * 春晚节目（sf_program）的点赞走投票接口、收藏走节目收藏接口，大小写与首尾空格不计。
 */
internal fun String.usesSpringFestivalInteractions(): Boolean =
    trim().equals("sf_program", ignoreCase = true)

/**
 * 其余有类型的内容（动态、话题、文章、视频、课程等）走通用的 content/like、content/collect；
 * 类型为空时两者都不是，由调用方按春晚样式决定。
 */
internal fun String.usesGenericContentInteractions(): Boolean =
    isNotBlank() && !usesSpringFestivalInteractions()
