/*
 * Favorite tabs, each pairing a shown label with its apiType string.
 */
package com.fenvovel.mryq.ui.feature.profile

internal enum class FavoriteTab(val label: String, val apiType: String) {
    Activity("活动", "activity"),
    Moment("动态", "dynamic"),
    Course("课程", "course"),
}
