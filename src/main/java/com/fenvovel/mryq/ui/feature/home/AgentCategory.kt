/*
 * Lists the home agent categories, each with its display label.
 */
package com.fenvovel.mryq.ui.feature.home

enum class AgentCategory(val label: String) {
    FEATURED("精选"),
    PHOTO("拍照问"),
    STUDY("学习"),
    TRAVEL("旅行"),
    CREATE("创作"),
    LIFE("生活")
}
