/*
 * Checks a route string before navigation and returns whether it may open, plus a user-facing
 * message when it may not. validate splits the route into path segments and query and picks a rule
 * by the first segment. It uses normalizeRouteId to reject missing or placeholder ids and
 * readQueryParam to require a url for web and video routes. Route names it does not list pass.
 */
package com.fenvovel.mryq.ui.navigation

import android.net.Uri

object NativeRouteGuard {
    data class Validation(val ok: Boolean, val message: String? = null)

    /**
     * These are compared after lowercasing, so "NULL" or "Undefined" are rejected too.
     */
    private val invalidIdTokens = setOf("null", "undefined", "none", "nan")

    fun normalizeRouteId(raw: String?): String? {
        /**
         * The "ID:" and "id:" prefixes are each stripped at most once, then the value is trimmed
         * again; e.g. " id: 42 " gives "42".
         */
        val value = raw?.trim().orEmpty()
            .removePrefix("ID:")
            .removePrefix("id:")
            .trim()
        if (value.isBlank()) return null
        if (value.lowercase() in invalidIdTokens) return null
        return value
    }

    fun validate(route: String): Validation {
        val trimmed = route.trim()
        if (trimmed.isBlank()) return Validation(false, "页面不存在")
        // An unfilled "{arg}" template or a trailing slash, which means an empty argument, fails
        // before any parsing.
        if (trimmed.contains("{") || trimmed.endsWith("/")) return Validation(false, "页面打开失败")

        val path = trimmed.substringBefore("?").trim()
        val query = trimmed.substringAfter("?", "").trim()
        // Blank segments are dropped, so repeated slashes do not shift the id position.
        val segments = path.split("/").filter { it.isNotBlank() }
        if (segments.isEmpty()) return Validation(false, "页面不存在")

        val routeName = segments[0]
        // The second path segment is the id and is URL-decoded before checking; any later segments
        // are ignored.
        val routeArg = segments.getOrNull(1)?.let(Uri::decode)

        return when (routeName) {
            "space_detail", "space" -> if (normalizeRouteId(routeArg) != null) {
                Validation(true)
            } else {
                Validation(false, "用户不存在")
            }
            "topic_detail" -> requireId(routeArg, "话题不存在")
            "community_spring_gala_detail",
            "spring_gala_detail" -> requireId(routeArg, "节目不存在")
            "topic_post" -> requireId(routeArg, "内容不存在")
            "group_chat",
            "group_chat/{groupId}?joined={joined}&groupName={groupName}" -> requireId(routeArg, "群聊不存在")
            "activity_detail" -> requireId(routeArg, "活动不存在")
            "course_detail" -> requireId(routeArg, "课程不存在")
            "club_detail" -> requireId(routeArg, "俱乐部不存在")
            "webview" -> {
                val url = readQueryParam(query, "url")
                if (url.isNotBlank()) Validation(true) else Validation(false, "链接无效")
            }
            "video" -> {
                val url = readQueryParam(query, "url")
                if (url.isNotBlank()) Validation(true) else Validation(false, "视频地址无效")
            }
            else -> Validation(true)
        }
    }

    private fun requireId(id: String?, message: String): Validation {
        return if (normalizeRouteId(id) != null) Validation(true) else Validation(false, message)
    }

    private fun readQueryParam(query: String, key: String): String {
        if (query.isBlank()) return ""
        // The first part whose key matches wins, and its value is URL-decoded and trimmed; a
        // missing key yields an empty string.
        return query.split("&")
            .mapNotNull { part ->
                val idx = part.indexOf('=')
                // Parts with no '=' or an empty key are skipped, and a value keeps any further '='
                // characters.
                if (idx <= 0) null else {
                    val k = part.substring(0, idx)
                    val v = part.substring(idx + 1)
                    if (k == key) Uri.decode(v) else null
                }
            }
            .firstOrNull()
            .orEmpty()
            .trim()
    }
}
