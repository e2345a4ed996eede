/*
 * Display strings and an optional cover image for one ongoing home activity card.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeOngoingActivityData(
  val coverUrl: String? = null,
  val title: String,
  val timeLabel: String,
  val countdownLabel: String? = null,
  val locationLabel: String,
  val dateBadgeLabel: String,
)
