/*
 * Describes one stored address, including its owning user_id, is_default flag and creation and
 * update timestamps.
 */
package com.fenvovel.mryq.model

data class AddressItem(
    val address_id: String,
    val city: String,
    val created_at: String,
    val detail: String,
    val district: String,
    val is_default: Boolean,
    val name: String,
    val phone: String,
    val province: String,
    val updated_at: String,
    val user_id: String
)
