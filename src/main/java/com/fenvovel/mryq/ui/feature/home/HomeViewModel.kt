package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.SquareData

/**
 * A null feedType becomes empty and a null radius becomes "all", e.g. ("near", 5) -> "near|5",
 * (null, null) -> "|all".
 */
internal fun buildSquareFeedRequestKey(feedType: String?, radiusKm: Int?): String =
    "${feedType.orEmpty()}|${radiusKm ?: "all"}"

internal fun resolveSquareLocationParams(radiusKm: Int?): Triple<Double, Double, String?> {
    val coords = AuthStorage.resolveLatLngDoubles()
    return Triple(coords.first, coords.second, radiusKm?.toString())
}

/**
 * A non-empty legacy list takes precedence; otherwise the typed lists are summed, e.g. 2
 * activities + 3 videos = 5.
 */
internal fun SquareData.pageItemCount(): Int {
    val legacy = list.orEmpty()
    if (legacy.isNotEmpty()) return legacy.size
    return activities.orEmpty().size +
        articles.orEmpty().size +
        courses.orEmpty().size +
        topics.orEmpty().size +
        videos.orEmpty().size
}

/**
 * Incoming items are appended after the current ones; limit prefers the incoming page.
 */
internal fun SquareData?.mergeWith(incoming: SquareData): SquareData {
    val resolvedLimit = incoming.limit ?: this?.limit
    // 两页都为空时保留新页原值（可能为 null）
    fun <T> mergePage(current: List<T>?, newItems: List<T>?): List<T>? {
        val a = current.orEmpty()
        val b = newItems.orEmpty()
        if (a.isEmpty() && b.isEmpty()) return newItems
        return a + b
    }
    // Typed lists always come back non-null, unlike list.
    return SquareData(
        limit = resolvedLimit,
        list = mergePage(this?.list, incoming.list),
        activities = this?.activities.orEmpty() + incoming.activities.orEmpty(),
        articles = this?.articles.orEmpty() + incoming.articles.orEmpty(),
        courses = this?.courses.orEmpty() + incoming.courses.orEmpty(),
        topics = this?.topics.orEmpty() + incoming.topics.orEmpty(),
        videos = this?.videos.orEmpty() + incoming.videos.orEmpty()
    )
}
