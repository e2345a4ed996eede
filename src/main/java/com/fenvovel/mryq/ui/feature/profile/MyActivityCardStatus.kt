package com.fenvovel.mryq.ui.feature.profile

/**
 * Private at top level, so it is visible only inside this file.
 */
private data class MyActivityCardStatus(
    val label: String,
    val kind: MyActivityCardStatusKind,
)
