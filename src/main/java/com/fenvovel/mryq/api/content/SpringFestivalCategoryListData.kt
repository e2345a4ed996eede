/*
 * Wraps a list of Spring Festival categories under the key list.
 */
package com.fenvovel.mryq.api.content

data class SpringFestivalCategoryListData(
    val list: List<SpringFestivalCategory>,
)
