/*
 * Turns a per-group content-type function into one that takes a list index, by looking up the
 * group at that position first.
 */
package com.fenvovel.mryq.ui.feature.activity

internal class ActivityGroupPickerContentTypeLambda(
    private val `$contentType`: (PosterShareGroup) -> Any?,
    private val `$groups`: List<PosterShareGroup>,
) : (Int) -> Any? {
    /**
     * An index outside `$groups` throws IndexOutOfBoundsException before `$contentType` is called.
     */
    override fun invoke(p1: Int): Any? = `$contentType`(`$groups`[p1])
}
