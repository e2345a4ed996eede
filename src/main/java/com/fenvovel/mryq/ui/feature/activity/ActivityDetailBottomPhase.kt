/*
 * Lists three phases in this order: not started, started, ended; each ordinal follows that order.
 */
package com.fenvovel.mryq.ui.feature.activity

internal enum class ActivityDetailBottomPhase {
    NOT_STARTED,
    STARTED,
    ENDED
}
