/*
 * Shared follow-back handler that does nothing, used by preview follower rows.
 */
package com.fenvovel.mryq.ui.feature.interest

internal object FollowerPreviewNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
