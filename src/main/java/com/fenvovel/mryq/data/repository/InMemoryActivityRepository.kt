/*
 * Serves a fixed list of three activities built in code, with no network or storage behind it.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.domain.model.ActivityInfo

class InMemoryActivityRepository : ActivityRepository {
    override fun getActivities(): List<ActivityInfo> {
        return listOf(
            ActivityInfo(id = "1", title = "书法交流会"),
            ActivityInfo(id = "2", title = "棋牌俱乐部"),
            ActivityInfo(id = "3", title = "养生俱乐部")
        )
    }
}
