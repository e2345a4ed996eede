/*
 * Wraps the decoded course entries held under the JSON key courses.
 */
package com.fenvovel.mryq.model

data class InterestCourseListData(
    val courses: List<InterestCourseItem>
)
