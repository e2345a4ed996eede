/*
 * Contract for a synchronous, non-suspending source of ActivityInfo lists.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.domain.model.ActivityInfo

interface ActivityRepository {
    fun getActivities(): List<ActivityInfo>
}
