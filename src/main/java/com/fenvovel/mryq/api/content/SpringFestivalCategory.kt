/*
 * Describes one Spring Festival category; code and name are required and sort_order defaults to 0.
 */
package com.fenvovel.mryq.api.content

data class SpringFestivalCategory(
    val id: String? = null,
    val code: String,
    val name: String,
    val sort_order: Int = 0,
    val enabled: Boolean? = null,
    val icon: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
)
