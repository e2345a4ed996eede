/*
 * Pairs an AMap search Tip with an optional distance in meters.
 */
package com.fenvovel.mryq.ui.feature.activity

import com.amap.api.services.help.Tip

internal data class SearchTipItem(val tip: Tip, val distanceMeters: Float?)
