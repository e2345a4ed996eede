/*
 * Models the three outcomes a click on a nearby item can lead to, each carrying just the data its
 * handler needs.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.NearbyContentItem

sealed interface NearbyContentClickAction {

    data class EnterGroupChat(
        val groupId: String,
        val groupName: String,
    ) : NearbyContentClickAction

    data class OpenActivityDetail(
        val activityId: String,
    ) : NearbyContentClickAction

    /**
     * Keeps the whole item rather than only its ids.
     */
    data class ShowGroupJoinSheet(
        val item: NearbyContentItem,
    ) : NearbyContentClickAction
}
