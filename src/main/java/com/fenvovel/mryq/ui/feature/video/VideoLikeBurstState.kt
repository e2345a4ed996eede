/*
 * Tracks active like bursts as Compose state, so readers of activeBursts recompose when addBurst
 * appends a burst or removeBurst deletes one.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.random.Random

class VideoLikeBurstState {
    private val bursts = mutableStateListOf<VideoLikeBurst>()
    /**
     * Starts at 0 and grows by one per burst, so each burst this instance adds gets a distinct id.
     */
    private var nextId by mutableIntStateOf(0)

    val activeBursts: List<VideoLikeBurst>
        get() = bursts

    fun addBurst(offset: Offset) {
        // Random tilt between -14 and 14 degrees
        val rotation = Random.nextFloat() * 28f - 14f
        bursts += VideoLikeBurst(
            id = nextId++,
            offset = offset,
            rotation = rotation
        )
    }

    fun removeBurst(id: Int) {
        // Removes any burst with that id; an unknown id leaves the list as it is.
        bursts.removeAll { it.id == id }
    }
}
