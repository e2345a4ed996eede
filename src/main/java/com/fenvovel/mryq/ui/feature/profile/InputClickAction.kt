package com.fenvovel.mryq.ui.feature.profile

/**
 * Click on one grid cell: appends the cell's text to the current input and hands the result back.
 */
internal class InputClickAction(
    private val onInputChange: (String) -> Unit,
    private val input: String,
    private val item: String,
) : () -> Unit {
    override fun invoke() {
        onInputChange(input + item)
    }
}
