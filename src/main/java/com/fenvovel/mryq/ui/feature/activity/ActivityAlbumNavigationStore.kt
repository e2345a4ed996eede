/*
 * Holds album page payloads in memory, keyed by the trimmed activity id, so one screen can call
 * put before navigating and the album page can take the payload once with consume.
 */
package com.fenvovel.mryq.ui.feature.activity

/** 将页面入参放在内存中，按 activityId 存取。 */
object ActivityAlbumNavigationStore {
    private val payloads = mutableMapOf<String, ActivityAlbumViewPayload>()

    fun put(activityId: String, payload: ActivityAlbumViewPayload) {
        val id = activityId.trim()
        // A blank id is dropped without notice, so a later consume for it returns null.
        if (id.isBlank()) return
        payloads[id] = payload
    }

    fun consume(activityId: String): ActivityAlbumViewPayload? = payloads.remove(activityId.trim())

    fun remove(activityId: String) {
        payloads.remove(activityId.trim())
    }
}
