package com.fenvovel.mryq.ui.feature.home

/**
 * The drawer history groups, newest first: today, yesterday, the last seven days, earlier.
 */
enum class HistoryTimeBucket {
    TODAY,
    YESTERDAY,
    WEEK,
    OLDER,
}
