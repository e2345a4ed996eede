/*
 * Wraps a list of AddressItem entries under a single list key.
 */
package com.fenvovel.mryq.model

data class AddressListResponse(
    val list: List<AddressItem>
)
