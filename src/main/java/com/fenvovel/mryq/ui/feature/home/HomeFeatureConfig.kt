/*
 * Holds one compile-time boolean switch for the home feature, which is set to false.
 */
package com.fenvovel.mryq.ui.feature.home

object HomeFeatureConfig {
    const val syncPetUrlWhenNative: Boolean = false
}
