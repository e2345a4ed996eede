/*
 * Province record whose name and city list default to null when absent.
 */
package com.fenvovel.mryq.ui.components

data class ProvinceJson(
    val name: String? = null,
    val city: List<CityJson>? = null,
)
