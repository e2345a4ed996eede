/*
 * Keeps one in-memory map from normalized user ID to follow state for the whole process. Raw IDs
 * with or without an "ID:" prefix or extra spaces resolve to the same key.
 */
package com.fenvovel.mryq.ui.feature.profile

object UserFollowStateStore {
    private val states = mutableMapOf<String, Boolean>()

    private fun normalize(userId: String?): String {
        // For example, " ID:42 " becomes "42", and null becomes empty, which every caller rejects
        // as blank.
        return userId?.replace("ID:", "")?.trim().orEmpty()
    }

    fun set(userId: String?, isFollowing: Boolean) {
        val normalized = normalize(userId)
        if (normalized.isBlank()) return
        states[normalized] = isFollowing
    }

    fun isFollowing(userId: String?): Boolean? {
        val normalized = normalize(userId)
        if (normalized.isBlank()) return null
        return states[normalized]
    }

    /**
     * Only IDs with a recorded state change the result: true adds the normalized ID and false
     * removes it.
     */
    fun applyTo(current: Set<String>, userIds: Collection<String>): Set<String> {
        var next = current
        userIds.forEach { userId ->
            val normalized = normalize(userId)
            if (normalized.isBlank()) return@forEach
            when (states[normalized]) {
                true -> next = next + normalized
                false -> next = next - normalized
                null -> Unit
            }
        }
        return next
    }
}
