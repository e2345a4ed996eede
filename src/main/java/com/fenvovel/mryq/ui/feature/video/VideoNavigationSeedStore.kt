/*
 * Keeps seeds in memory keyed by content id; put replaces any seed with the same id, and consume
 * returns and removes it.
 */
package com.fenvovel.mryq.ui.feature.video

object VideoNavigationSeedStore {
    private val seeds = LinkedHashMap<String, VideoFeedSeed>()

    fun put(seed: VideoFeedSeed) {
        seeds[seed.contentId] = seed
    }

    fun get(contentId: String): VideoFeedSeed? = seeds[contentId]

    fun remove(contentId: String) {
        seeds.remove(contentId)
    }

    /** 读取后即删除 */
    fun consume(contentId: String): VideoFeedSeed? =
        seeds.remove(contentId)
}
