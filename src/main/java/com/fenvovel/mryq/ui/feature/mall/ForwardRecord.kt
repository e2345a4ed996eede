/*
 * Holds one forward record, where thumb and price are plain integers.
 */
package com.fenvovel.mryq.ui.feature.mall

data class ForwardRecord(
    val id: Int, val title: String, val desc: String,
    val thumb: Int, val time: String, val price: Int
)
