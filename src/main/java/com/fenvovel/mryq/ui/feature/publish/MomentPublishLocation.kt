/*
 * Holds a moment's publish coordinates as latitude and longitude doubles.
 */
package com.fenvovel.mryq.ui.feature.publish

internal data class MomentPublishLocation(
    val lat: Double,
    val lng: Double,
)
