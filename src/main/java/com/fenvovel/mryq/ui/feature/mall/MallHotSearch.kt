/*
 * Holds one ranked hot-search entry with title, subtitle and image resource.
 */
package com.fenvovel.mryq.ui.feature.mall

data class MallHotSearch(
    val rank: Int,
    val title: String,
    val subtitle: String,
    val imageRes: Int
)
