package com.fenvovel.mryq.model

import com.google.gson.JsonObject
import java.io.Serializable

/**
 * Every field is nullable and defaults to null, so an absent section stays null, not empty.
 */
data class SquareData(
    val limit: Int? = null,
    val list: List<JsonObject>? = null,
    val activities: List<SquareActivityItem>? = null,
    val articles: List<SquareArticleItem>? = null,
    val courses: List<SquareCourseItem>? = null,
    val topics: List<SquareTopicItem>? = null,
    val videos: List<SquareVideoItem>? = null
) : Serializable
