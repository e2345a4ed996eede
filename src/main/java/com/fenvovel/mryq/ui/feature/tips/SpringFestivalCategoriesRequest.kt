/*
 * Suspend wrapper that calls the content API for the Spring Festival category list and returns its
 * ApiResponse unchanged; it must run inside a coroutine.
 */
package com.fenvovel.mryq.ui.feature.tips

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.SpringFestivalCategoryListData
import com.fenvovel.mryq.network.ApiResponse

suspend fun fetchSpringFestivalCategories(
    contentApi: ContentApiService,
): ApiResponse<SpringFestivalCategoryListData> =
    contentApi.getSpringFestivalCategories()
