/*
 * Body for reordering channels, sent under the key channel_ids.
 */
package com.fenvovel.mryq.api.channel

data class ReorderChannelsRequest(
    val channel_ids: List<String>,
)
