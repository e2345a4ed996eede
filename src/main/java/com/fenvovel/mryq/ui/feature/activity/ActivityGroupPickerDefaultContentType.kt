/*
 * Default content-type function that returns null for every group, whatever group it is given.
 */
package com.fenvovel.mryq.ui.feature.activity

internal object ActivityGroupPickerDefaultContentType : (PosterShareGroup) -> Nothing? {
    override fun invoke(p1: PosterShareGroup): Nothing? = null
}
