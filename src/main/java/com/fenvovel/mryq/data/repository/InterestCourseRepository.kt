/*
 * Reads interest-course data from the activity API: categories, a paged course list with an
 * optional category filter, hot courses, paged recommendations and one course by id. Each method
 * wraps its call in apiCall, so callers get a NetworkResult instead of a raw response.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.model.CourseCategoryListData
import com.fenvovel.mryq.model.HotInterestCourseListData
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.model.InterestCourseListData
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

class InterestCourseRepository : BaseRemoteRepository() {
    private val apiService = NetworkManager.create(ActivityApiService::class.java)

    suspend fun getCourseCategories(): NetworkResult<CourseCategoryListData> {
        return apiCall { apiService.getCourseCategories() }
    }

    /**
     * category, page and limit are nullable and forwarded as given, so a caller can pass null
     * explicitly; the defaults ask for page 1 with 20 items.
     */
    suspend fun getInterestCourses(
        category: String? = null,
        page: Int? = 1,
        limit: Int? = 20
    ): NetworkResult<InterestCourseListData> {
        return apiCall { apiService.getInterestCourses(category = category, page = page, limit = limit) }
    }

    suspend fun getHotInterestCourses(): NetworkResult<HotInterestCourseListData> {
        return apiCall { apiService.getHotInterestCourses() }
    }

    /**
     * Recommendations come back in the same HotInterestCourseListData type as
     * getHotInterestCourses, so one list model serves both.
     */
    suspend fun getRecommendedCourses(page: Int? = 1, limit: Int? = 20): NetworkResult<HotInterestCourseListData> {
        return apiCall { apiService.getRecommendedCourses(page = page, limit = limit) }
    }

    suspend fun getInterestCourseDetail(id: String): NetworkResult<InterestCourseItem> {
        return apiCall { apiService.getInterestCourseDetail(id) }
    }
}
