/*
 * Keeps seen card ids as one newline-joined string in a private SharedPreferences file. The list
 * holds at most 500 ids, and the oldest ids are dropped first. hasSeen and markSeen reread the
 * stored string on each call. clearIfCurrentUserChanged compares the id saved under bound_user_id
 * with AuthStorage's user id and wipes the list when they differ, so calling it before the checks
 * keeps one user's history from carrying over to another.
 */
package com.fenvovel.mryq.ui.feature.home

import android.content.Context
import android.content.SharedPreferences
import com.fenvovel.mryq.auth.AuthStorage

/**
 * Remembers the ids of realtime cards already shown, keeping the most recent ones,
 * and resets them when the signed-in user changes.
 */
object HomeRealtimeCardStore {

    private const val PREF_NAME = "home_realtime_card_store"
    private const val KEY_SEEN_IDS = "seen_realtime_card_ids"
    private const val MAX_SEEN_IDS = 500

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun hasSeen(context: Context, cardId: String): Boolean {
        // A blank id reports as seen, so a card without an id is treated as already shown.
        if (cardId.isBlank()) return true
        return loadSeenIds(context).contains(cardId)
    }

    fun markSeen(context: Context, cardId: String) {
        if (cardId.isBlank()) return
        val list = loadSeenIds(context).toMutableList()
        // Removing and then re-adding moves a repeated id to the end as the newest. With 500 ids
        // stored, marking a new one drops the id at index 0.
        list.remove(cardId)
        list.add(cardId)
        while (list.size > MAX_SEEN_IDS) {
            list.removeAt(0)
        }
        prefs(context)
            .edit()
            .putString(KEY_SEEN_IDS, list.joinToString("\n"))
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_SEEN_IDS).apply()
    }

    fun clearIfCurrentUserChanged(context: Context) {
        val currentUser = AuthStorage.getUserId().orEmpty()
        val preferences = prefs(context)
        val boundUser = preferences.getString("bound_user_id", null)
        // On first use the bound id is null, which never equals the orEmpty() result, so the list
        // is cleared once and the user is bound.
        if (boundUser != currentUser) {
            preferences
                .edit()
                .remove(KEY_SEEN_IDS)
                .putString("bound_user_id", currentUser)
                .apply()
        }
    }

    private fun loadSeenIds(context: Context): Set<String> {
        val raw = prefs(context).getString(KEY_SEEN_IDS, null) ?: return emptySet()
        // Blank lines are skipped, and duplicates collapse while keeping first-seen order, which
        // markSeen relies on to trim the oldest ids.
        return raw.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }
}
