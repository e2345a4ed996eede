/*
 * A zero-argument action that forwards its captured item to `onTipClick` when invoked.
 */
package com.fenvovel.mryq.ui.feature.activity

internal class MomentPlacePickerTipClick(
    private val onTipClick: (SearchTipItem) -> Unit,
    private val item: SearchTipItem
) : Function0<Unit> {
    override fun invoke() {
        onTipClick(item)
    }

}
