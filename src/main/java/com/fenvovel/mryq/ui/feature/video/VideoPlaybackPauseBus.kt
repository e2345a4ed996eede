/*
 * register returns a lambda that unregisters; pauseAll invokes a copy, so callbacks can unregister
 * safely.
 */
package com.fenvovel.mryq.ui.feature.video

/** 全局暂停视频播放。 */
object VideoPlaybackPauseBus {
    private val pauseListeners = mutableListOf<() -> Unit>()

    fun register(onPause: () -> Unit): () -> Unit {
        pauseListeners.add(onPause)
        return { pauseListeners.remove(onPause) }
    }

    fun pauseAll() {
        pauseListeners.toList().forEach { it.invoke() }
    }
}
