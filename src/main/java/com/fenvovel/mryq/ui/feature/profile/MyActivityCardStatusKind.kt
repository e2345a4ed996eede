/*
 * Lists the status categories that pair with a label in MyActivityCardStatus.
 */
package com.fenvovel.mryq.ui.feature.profile

internal enum class MyActivityCardStatusKind {
    PendingAudit,
    NotStarted,
    Ongoing,
    Ended,
    Other,
}
