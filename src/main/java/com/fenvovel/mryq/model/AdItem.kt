/*
 * Describes one ad entry with its image, link target, placement and sort order.
 */
package com.fenvovel.mryq.model

data class AdItem(
    val id: String,
    val title: String,
    val image_url: String,
    val link_url: String,
    val position: String,
    val sort_order: Int,
    val status: String,
    val created_at: String
)
