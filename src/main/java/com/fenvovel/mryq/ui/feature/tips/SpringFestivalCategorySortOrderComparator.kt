/*
 * Delegates to compareValues on sort_order, so equal values compare as zero and a stable sort
 * keeps their input order.
 */
package com.fenvovel.mryq.ui.feature.tips

import com.fenvovel.mryq.api.content.SpringFestivalCategory

/** 按 sort_order 升序比较 [SpringFestivalCategory]。 */
class SpringFestivalCategorySortOrderComparator : Comparator<SpringFestivalCategory> {
    override fun compare(a: SpringFestivalCategory, b: SpringFestivalCategory): Int =
        compareValues(a.sort_order, b.sort_order)
}
