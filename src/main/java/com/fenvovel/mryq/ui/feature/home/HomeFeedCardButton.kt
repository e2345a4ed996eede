/*
 * Describes one feed card button with its label, style, action string and enabled flag. The API
 * path and method are optional, and the string params default to empty.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeFeedCardButton(
    val label: String,
    val style: HomeFeedButtonStyle,
    val action: String,
    val enabled: Boolean,
    val apiPath: String? = null,
    val apiMethod: String? = null,
    val params: Map<String, String> = emptyMap(),
)
