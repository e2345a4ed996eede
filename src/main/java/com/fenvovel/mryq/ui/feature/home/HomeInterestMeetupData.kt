/*
 * Holds the display fields for one interest meetup entry, where only avatarUrl is optional.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeInterestMeetupData(
    val avatarUrl: String? = null,
    val title: String,
    val dateTimeLabel: String,
    val distanceLocationLabel: String,
    val interestTag: String
)
