/*
 * Holds one tag in nine required fields, with no defaults and no Serializable support.
 */
package com.fenvovel.mryq.model

data class TagItem(
    val category: String,
    val created_at: String,
    val icon: String,
    val id: String,
    val level: Int,
    val name: String,
    val parent_id: String,
    val sort_order: Int,
    val status: String
)
