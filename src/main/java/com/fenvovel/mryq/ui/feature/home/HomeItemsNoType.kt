/*
 * A content-type function that returns null for every row.
 */
package com.fenvovel.mryq.ui.feature.home

internal object HomeItemsNoType : (HomeFeedRow) -> Nothing? {
    override fun invoke(item: HomeFeedRow): Nothing? = null
}
