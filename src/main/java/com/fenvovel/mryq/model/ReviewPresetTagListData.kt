/*
 * Wraps a tag list that stays empty when the list key is absent.
 */
package com.fenvovel.mryq.model

data class ReviewPresetTagListData(
    val list: List<ReviewPresetTagItem> = emptyList()
)
