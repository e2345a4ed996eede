/*
 * Lists the seven kinds a home feed card can take.
 */
package com.fenvovel.mryq.ui.feature.home

enum class HomeFeedCardKind {
    GalaOnboarding,
    WorkUploaded,
    ActivityRegistered,
    ActivityReminder,
    CompanionActivityRecommend,
    ActivityRecommend,
    TextReply,
}
