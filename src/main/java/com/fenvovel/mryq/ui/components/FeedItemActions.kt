/*
 * Groups optional feed-item callbacks, where null means the action is not wired. Like and collect
 * also receive a Boolean flag.
 */
package com.fenvovel.mryq.ui.components

import com.fenvovel.mryq.api.content.FeedItemData

data class FeedItemActions(
    val onLike: ((FeedItemData, Boolean) -> Unit)? = null,
    val onComment: ((FeedItemData) -> Unit)? = null,
    val onCollect: ((FeedItemData, Boolean) -> Unit)? = null,
    val onRegister: ((FeedItemData) -> Unit)? = null,
    /** Follow / unfollow the author, by user id. */
    val onFollow: ((String) -> Unit)? = null,
    val onUnfollow: ((String) -> Unit)? = null,
)
