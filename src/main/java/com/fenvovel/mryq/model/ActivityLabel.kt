/*
 * Holds one activity label record; all fields are nullable with null defaults, so missing keys
 * simply stay null.
 */
package com.fenvovel.mryq.model

data class ActivityLabel(
    val color: String? = null,
    val created_at: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val id: String? = null,
    val name: String? = null,
    val sort_order: Int? = null,
    val status: String? = null,
    val updated_at: String? = null
)
