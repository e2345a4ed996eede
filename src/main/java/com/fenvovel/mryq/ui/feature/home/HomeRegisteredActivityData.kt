/*
 * UI model for a registered-activity card; its status label has a default.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeRegisteredActivityData(
    val coverUrl: String? = null,
    val title: String,
    val dateTimeLabel: String,
    val locationLabel: String,
    val statusLabel: String = "已报名"
)
