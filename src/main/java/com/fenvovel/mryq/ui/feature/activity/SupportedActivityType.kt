/*
 * Pairs an activity type's text label with its iconRes Int, visible only inside the module.
 */
package com.fenvovel.mryq.ui.feature.activity

internal data class SupportedActivityType(val label: String, val iconRes: Int)
