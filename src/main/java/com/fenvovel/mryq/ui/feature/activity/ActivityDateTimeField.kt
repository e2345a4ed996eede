/*
 * Identifies which activity time is meant: start, end or deadline.
 */
package com.fenvovel.mryq.ui.feature.activity

internal enum class ActivityDateTimeField {
    Start,
    End,
    Deadline,
}
