/*
 * Turns raw activity text fields into display text. parseActivityTextLines first reads the value
 * as a lenient JSON string array, and if that yields nothing it splits the text on newlines.
 * formatActivityTextForDisplay joins those lines back with newlines. resolveActivityLocationName
 * returns the first non-blank of two names, or the placeholder.
 */
package com.fenvovel.mryq.utils

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import java.io.StringReader

/** 字段可能是 JSON 数组，需解析成多行展示；解析不出内容时按换行拆分 */
fun parseActivityTextLines(raw: String?): List<String> {
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isBlank()) return emptyList()

    // Input that is not a JSON string array throws here and is caught as an empty list, so plain
    // text falls through to the newline split below.
    val parsedFromJson = runCatching {
        val reader = JsonReader(StringReader(trimmed)).apply {
            isLenient = true
        }
        Gson().getAdapter(Array<String>::class.java).read(reader)?.toList().orEmpty()
    }.getOrDefault(emptyList())
        .map { it.trim() }
        .filter { it.isNotBlank() }
    if (parsedFromJson.isNotEmpty()) return parsedFromJson

    return trimmed.split("\n").map { it.trim() }.filter { it.isNotBlank() }
}

fun formatActivityTextForDisplay(raw: String?): String {
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isBlank()) return ""
    val lines = parseActivityTextLines(trimmed)
    return if (lines.isEmpty()) trimmed else lines.joinToString("\n")
}

fun resolveActivityLocationName(
    locationName: String? = null,
    fallbackName: String? = null,
    placeholder: String = "地点待定"
): String = locationName?.trim()?.takeIf { it.isNotBlank() }
    ?: fallbackName?.trim()?.takeIf { it.isNotBlank() }
    ?: placeholder
