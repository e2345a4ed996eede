/*
 * Maps a group id to one of six bundled avatar drawables, and the same id always gives the same
 * drawable.
 */
package com.fenvovel.mryq.ui.components

import com.fenvovel.mryq.R

object GroupChatAvatarDefaults {
    private val avatars = intArrayOf(
        R.drawable.ql_d1,
        R.drawable.ql_d2,
        R.drawable.ql_d3,
        R.drawable.ql_d4,
        R.drawable.ql_d5,
        R.drawable.ql_d6,
    )

    fun resolve(groupId: String?): Int {
        groupId?.takeIf(String::isNotBlank)?.let {
            // A negative hash gives a negative remainder, such as -4, which abs turns into index
            // 4.
            return avatars[Math.abs(it.hashCode() % avatars.size)]
        }
        return avatars.first()
    }
}
