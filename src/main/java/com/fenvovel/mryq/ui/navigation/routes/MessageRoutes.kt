/*
 * Defines the chat route names and builds the group chat and member routes. GROUP_CHAT is the
 * pattern whose placeholders groupChat fills in.
 */
package com.fenvovel.mryq.ui.navigation.routes

import java.net.URLEncoder

/**
 * 消息相关路由
 */
object MessageRoutes {
    const val GROUP_LIST = "group_list"
    const val GROUP_CHAT = "group_chat/{groupId}?joined={joined}&groupName={groupName}"

    fun groupChat(groupId: String, joined: Boolean = false, groupName: String? = null): String {
        val safeName = groupName?.trim().orEmpty()
        // The name is trimmed first, and a null or blank name leaves groupName out entirely, so
        // groupChat("g1") gives group_chat/g1?joined=false.
        val encodedName = if (safeName.isEmpty()) "" else URLEncoder.encode(safeName, Charsets.UTF_8.name())
        return buildString {
            append("group_chat/$groupId?joined=$joined")
            if (encodedName.isNotEmpty()) {
                append("&groupName=$encodedName")
            }
        }
    }
    const val GROUP_MEMBERS = "group_members/{groupId}"

    fun groupMembers(groupId: String): String = "group_members/$groupId"
    const val CHAT_DEMO = "chat_demo"
    const val CHAT_MEMBERS_DEMO = "chat_members_demo"
}
