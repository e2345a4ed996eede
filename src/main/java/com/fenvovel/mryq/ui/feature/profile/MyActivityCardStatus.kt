package com.fenvovel.mryq.ui.feature.profile

/**
 * Internal, so MyActivity.kt's status resolver and card can use it.
 */
internal data class MyActivityCardStatus(
    val label: String,
    val kind: MyActivityCardStatusKind,
)
