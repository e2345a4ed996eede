/*
 * Partial update body in which each field is nullable and null by default.
 */
package com.fenvovel.mryq.api.channel

data class UpdateChannelRequest(
    val name: String? = null,
    val icon: String? = null,
    val color: String? = null,
)
