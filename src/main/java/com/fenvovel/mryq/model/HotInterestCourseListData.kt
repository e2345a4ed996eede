/*
 * Holds a list of InterestCourseItem entries with an optional limit, null by default.
 */
package com.fenvovel.mryq.model

data class HotInterestCourseListData(
        val limit: Int? = null,
        val list: List<InterestCourseItem>
)
