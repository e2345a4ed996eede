/*
 * Holds a square payload either as raw JSON rows in list or as typed lists, and keeps it
 * Java-serializable. When list is non-null, writeReplace writes a SerializedSquareData in its
 * place, with each row stored as JSON text.
 */
package com.fenvovel.mryq.model

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Serializable

data class SquareData(
    val limit: Int? = null,
    val list: List<JsonObject>? = null,
    val activities: List<SquareActivityItem>? = null,
    val articles: List<SquareArticleItem>? = null,
    val courses: List<SquareCourseItem>? = null,
    val topics: List<SquareTopicItem>? = null,
    val videos: List<SquareVideoItem>? = null
) : Serializable {
    // JsonObject is not Serializable: a non-null list is written as JSON text and parsed back.
    private fun writeReplace(): Any = if (list == null) this else SerializedSquareData(copy(list = null), list.map { it.toString() })
}

/**
 * Holds a copy of the data whose list is null, plus the rows as strings. readResolve parses each
 * string back into an object, so deserializing yields a plain SquareData again.
 */
private class SerializedSquareData(val data: SquareData, val list: List<String>) : Serializable {
    private fun readResolve(): Any = data.copy(list = list.map { JsonParser.parseString(it).asJsonObject })
}
