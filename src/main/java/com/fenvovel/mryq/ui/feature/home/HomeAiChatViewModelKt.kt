@file:JvmName("HomeAiChatViewModelKt")

package com.fenvovel.mryq.ui.feature.home

/** Default suggestion chips for the home chat. */
val HomeDefaultSuggestions = listOf("周末去哪玩？", "附近有什么活动？", "帮我找课程")
