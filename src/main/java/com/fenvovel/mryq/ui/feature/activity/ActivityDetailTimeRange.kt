package com.fenvovel.mryq.ui.feature.activity

import com.fenvovel.mryq.utils.DateUtils

/** 活动详情时间段，如 "2024.05.01 10:00-12:00"（见 [DateUtils.formatActivityDisplayTimeRange]）。 */
fun formatActivityDetailTimeRange(startTime: String?, endTime: String?): String =
    DateUtils.formatActivityDisplayTimeRange(startTime, endTime)
