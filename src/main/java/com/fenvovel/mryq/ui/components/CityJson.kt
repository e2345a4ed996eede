/*
 * Holds a city's optional name and list of area strings, both null by default.
 */
package com.fenvovel.mryq.ui.components

data class CityJson(
    val name: String? = null,
    val area: List<String>? = null
)
