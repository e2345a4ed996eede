/*
 * Card kinds for feed items, chosen in toSquareFeedItem from the type and video URL.
 */
package com.fenvovel.mryq.model

enum class SquareFeedDisplayType {
    ACTIVITY,
    VIDEO,
    ARTICLE,
    COURSE,
    PROMOTION
}
