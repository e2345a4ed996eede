/*
 * Maps a list index to the key that `$key` gives for the group at that position.
 */
package com.fenvovel.mryq.ui.feature.activity

internal class ActivityGroupPickerKeyLambda(
    private val `$key`: (PosterShareGroup) -> Any,
    private val `$groups`: List<PosterShareGroup>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = `$key`(`$groups`[p1])
}
