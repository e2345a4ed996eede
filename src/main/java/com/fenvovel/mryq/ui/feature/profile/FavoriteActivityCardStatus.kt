/*
 * Status label for a favorite activity card, plus whether it has ended.
 */
package com.fenvovel.mryq.ui.feature.profile

internal data class FavoriteActivityCardStatus(
    val label: String,
    val isEnded: Boolean,
)
