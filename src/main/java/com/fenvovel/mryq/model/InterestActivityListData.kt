/*
 * Pairs a list of InterestActivityItem entries with required total and limit counts.
 */
package com.fenvovel.mryq.model

data class InterestActivityListData(
        val total: Int,
        val limit: Int,
        val list: List<InterestActivityItem>
)
