/*
 * Body for creating a channel, where icon and color default to empty strings.
 */
package com.fenvovel.mryq.api.channel

data class CreateChannelRequest(
    val name: String,
    val icon: String = "",
    val color: String = "",
)
