/*
 * Carries the fields for adding an address; is_default is false unless given.
 */
package com.fenvovel.mryq.model

data class AddAddressRequest(
    val name: String,
    val phone: String,
    val province: String,
    val city: String,
    val district: String,
    val detail: String,
    val is_default: Boolean = false
)
