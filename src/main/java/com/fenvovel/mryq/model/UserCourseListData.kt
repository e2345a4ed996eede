package com.fenvovel.mryq.model

/**
 * GET user/courses 的分页数据。list may hold nulls from the server; callers drop them.
 */
data class UserCourseListData(
    val list: List<UserCourseItem>? = null,
    val total: Int? = null,
    val page: Int? = null,
    val limit: Int? = null
)
