/*
 * Stores each tapped group item in the shared selectedGroupItem state, replacing any earlier
 * selection, so the object can be passed directly as a tap callback.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.NearbyContentItem

/** 选中同好项时写入 `selectedGroupItem`。 */
internal class FriendsCircleGroupItemSelector(
    private val selectedGroupItem: MutableState<NearbyContentItem?>,
) : (NearbyContentItem) -> Unit {
    override fun invoke(it: NearbyContentItem) {
        selectedGroupItem.value = it
    }
}
