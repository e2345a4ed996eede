/*
 * Holds aggregate review statistics read by Gson; each field defaults to null, so an absent key
 * leaves it null.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * Each field also accepts a camelCase alternate key, so snake_case and camelCase payloads both
 * fill it.
 */
data class ActivityReviewSummary(
  @SerializedName(value = "avg_overall", alternate = ["avgOverall"])
  val avg_overall: Double? = null,

  @SerializedName(value = "avg_mood", alternate = ["avgMood"])
  val avg_mood: Double? = null,

  @SerializedName(value = "avg_fun", alternate = ["avgFun"])
  val avg_fun: Double? = null,

  @SerializedName(value = "avg_value", alternate = ["avgValue"])
  val avg_value: Double? = null,

  @SerializedName(value = "overall_dist", alternate = ["overallDist"])
  val overall_dist: Map<String, Int>? = null,

  @SerializedName(value = "tag_frequency", alternate = ["tagFrequency"])
  val tag_frequency: Map<String, Int>? = null,

  val total: Int? = null
)
