/*
 * Keeps recent search keywords as one Gson JSON array in private SharedPreferences. add reads the
 * stored list, puts the keyword first, drops duplicates, caps the size and writes it back. load
 * trims entries and drops blank ones.
 */
package com.fenvovel.mryq.ui.feature.search

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object SearchHistoryStore {
    private const val PREF_NAME = "interest_search_history"
    private const val KEY_HISTORY = "history_keywords"
    private const val MAX_HISTORY = 20
    private val gson = Gson()

    fun load(context: Context): List<String> {
        val json = context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_HISTORY, null)
            ?.trim()
            .orEmpty()
        if (json.isBlank()) return emptyList()

        // 解析失败时视为没有历史记录
        return runCatching {
            gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type)
        }.getOrNull()
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()
    }

    fun add(context: Context, keyword: String): List<String> {
        val normalized = keyword.trim()
        // A blank keyword leaves storage untouched and just returns the current list.
        if (normalized.isBlank()) return load(context)

        // 新关键词置顶，去掉重复项，最多保留 MAX_HISTORY 条
        val next = (listOf(normalized) + load(context).filter { it != normalized })
            .take(MAX_HISTORY)
        save(context, next)
        return next
    }

    fun clear(context: Context) {
        save(context, emptyList())
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private fun save(context: Context, history: List<String>) {
        context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_HISTORY, gson.toJson(history))
            .apply()
    }
}
