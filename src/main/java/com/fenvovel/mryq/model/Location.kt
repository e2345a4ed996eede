/*
 * Describes a place by name, address, coordinates and province, each nullable.
 */
package com.fenvovel.mryq.model

data class Location(
    val name: String?,
    val address: String?,
    val latitude: Double?,
    val longitude: Double?,
    val province: String?
)
