/*
 * Turns route keys sent from an H5 page into native navigation route strings. resolve first
 * unwraps an optional JSON payload in the key and merges its fields with the caller's args. It
 * then either matches a bare key against a table of names or passes anything containing "/" or "?"
 * to resolvePathRoute, which splits the key into path segments and query parameters. Both branches
 * read ids through extractContentId and extractUserId, and return null when a required id or url
 * is missing. The object keeps no state between calls.
 */
package com.fenvovel.mryq.ui.components

import android.net.Uri
import com.fenvovel.mryq.ui.navigation.NativeRouteGuard
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import org.json.JSONObject

object H5NativeRouteResolver {

    /**
     * Maps an H5 route key, path or embedded JSON payload to a native route, or null if unknown.
     */
    fun resolve(key: String, args: JSONObject?): String? {
        // Trimming happens before the JSON check, so a payload with leading spaces still starts
        // with "{" and is parsed.
        val value = key.trim()
        if (value.isBlank()) return null

        val embedded = parseEmbeddedJson(value)
        // optString returns "" for absent keys, so the ifBlank chain takes the first non-blank of
        // "route", "data" and "page". For example '{"page":"topic","id":"7"}' gives "topic". A
        // non-JSON key leaves embedded null and the raw value is used, while JSON holding none of
        // the three yields "" and returns null below.
        val payloadKey = embedded?.optString("route")
            ?.ifBlank { embedded.optString("data") }
            ?.ifBlank { embedded.optString("page") }
            ?.trim()
            ?: value

        if (payloadKey.isBlank()) return null

        // Caller args override embedded fields that share a key. The embedded
        // "route"/"data"/"page" fields are copied in as well.
        val mergedArgs = mergeArgs(args, embedded)
        // A key with no "/" or "?" is treated as a name. camelCase and snake_case spellings map to
        // the same route.
        if (!payloadKey.contains("/") && !payloadKey.contains("?")) {
            // Computed once for all branches; it is "" when no id key holds a value, which is why
            // most branches guard with takeIf.
            val contentId = extractContentId(mergedArgs)
            return when (payloadKey) {
                "activity" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { Routes.activityDetail(it) }

                "fun_club_detail", "funClubDetail" -> mergedArgs?.optString("title")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Routes.funClubDetail(it) }

                "topic" -> contentId.takeIf { it.isNotBlank() }?.let { Routes.topicDetail(it) }
                "topic_detail", "topicDetail" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { Routes.topicDetail(it) }

                "course" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { Routes.courseDetail(it) }

                "course_detail", "courseDetail" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { Routes.courseDetail(it) }

                "activityDetail", "activity_detail" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { Routes.activityDetail(it) }

                "activity_create", "activityCreate" -> Routes.activityCreate()
                "topicCreate", "topic_create" -> Routes.topicCreate()
                "dynamicDetail", "dynamic_detail" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { resolveDynamicDetailRoute(it, mergedArgs) }
                "dynamicCreate", "dynamic_create" -> Routes.dynamicCreate()
                "spaceDetail", "space_detail" -> extractUserId(mergedArgs)?.let { Routes.space(it) }
                "communitySpringGalaDetail", "community_spring_gala_detail" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { Routes.communitySpringGalaDetail(it) }

                "springGalaDetail", "spring_gala_detail" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { Routes.communitySpringGalaDetail(it) }

                "springFestival",
                "spring_festival",
                "springGala",
                "spring_gala" -> {
                    // With an id this opens the detail page; without one it falls back to the
                    // literal home route instead of returning null.
                    if (contentId.isNotBlank()) Routes.communitySpringGalaDetail(contentId)
                    else "community_spring_gala"
                }

                "springGalaHome",
                "spring_gala_home",
                "communitySpringGala",
                "community_spring_gala" -> "community_spring_gala"

                "group_chat", "groupChat" -> mergedArgs?.optString("group_id")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Routes.groupChat(it) }

                "evening_program_create", "eveningProgramCreate", "program_create", "programCreate",
                "spring_gala_create", "springGalaCreate" -> Routes.eveningProgramCreate()

                "user_space", "userSpace", "space" -> extractUserId(mergedArgs)?.let { Routes.space(it) }

                "moment_detail", "momentDetail" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { resolveDynamicDetailRoute(it, mergedArgs) }

                "dynamic" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { resolveDynamicDetailRoute(it, mergedArgs) }

                "moment" -> contentId.takeIf { it.isNotBlank() }
                    ?.let { resolveDynamicDetailRoute(it, mergedArgs) }

                "video" -> resolveVideoRoute(mergedArgs)

                "webview", "web" -> mergedArgs?.optString("url")
                    ?.trim()
                    .orEmpty()
                    .takeIf { it.isNotBlank() }
                    ?.let(Routes::web)

                "businessOrderCreate", "business_order_create" -> Routes.businessOrderCreate()

                "funClubCreate", "fun_club_create" -> Routes.funClubCreate()
                "smartPublishCreate", "smart_publish_create", "smartPublish", "smart_publish" ->
                    Routes.smartPublishCreate()
                else -> null
            }
        }

        // Reached only for keys containing "/" or "?", and only after the embedded payload has
        // been merged.
        return resolvePathRoute(payloadKey, mergedArgs)
    }

    /**
     * video_url is preferred over url. Either one sends the user to the video player tagged
     * "topic" with this id; otherwise a topic post in "moment" mode opens, so a non-blank id never
     * yields null.
     */
    private fun resolveDynamicDetailRoute(id: String, args: JSONObject?): String? {
        val videoUrl = args?.optString("video_url")?.trim().orEmpty()
        val playUrl = videoUrl.ifBlank { args?.optString("url")?.trim().orEmpty() }
        return if (playUrl.isNotBlank()) {
            CommonRoutes.video(playUrl, "topic", id)
        } else {
            Routes.topicPost(id, "moment")
        }
    }

    /**
     * Returns null without a url. The type and id are optional and passed as null when blank.
     */
    private fun resolveVideoRoute(args: JSONObject?): String? {
        val url = args?.optString("url")?.trim().orEmpty()
        if (url.isBlank()) return null
        val contentType = args?.optString("type")?.trim()?.takeIf { it.isNotBlank() }
        val contentId = extractContentId(args).ifBlank {
            args?.optString("content_id")?.trim()
        }?.takeIf { it.isNotBlank() }
        return CommonRoutes.video(url, contentType, contentId)
    }

    /**
     * For "topic_detail/42?from=share" this yields pathPart "topic_detail/42" and query args
     * {from: "share"}. The query args go in as the embedded side, so caller args win over query
     * parameters.
     */
    private fun resolvePathRoute(raw: String, args: JSONObject?): String? {
        val queryIndex = raw.indexOf('?')
        val pathPart = if (queryIndex >= 0) raw.substring(0, queryIndex) else raw
        val routePart = pathPart.trim()
        val queryPart = if (queryIndex >= 0) raw.substring(queryIndex + 1) else ""
        val queryArgs = parseQueryArgs(queryPart)
        val mergedArgs = mergeArgs(args, queryArgs)
        val normalized = routePart.trimEnd('/')
        if (normalized.isBlank()) return null

        // Empty segments are dropped, so "/topic_detail//42/" still gives ["topic_detail", "42"].
        val segments = normalized.split("/")
            .filter { it.isNotBlank() }
        if (segments.isEmpty()) return null

        val scheme = segments[0]
        val pathId = segments.getOrNull(1)?.trim().orEmpty()
        // The second path segment wins; args are consulted only when the path carries no id.
        // Segments after the second are ignored.
        val resolvedId = pathId.ifBlank { extractContentId(mergedArgs) }.takeIf { it.isNotBlank() }

        return when (scheme) {
            "topic_post" -> resolvedId?.let { Routes.topicPost(it) }
            "topic_detail" -> resolvedId?.let { Routes.topicDetail(it) }
            "course_detail" -> resolvedId?.let { Routes.courseDetail(it) }
            "club_detail" -> resolvedId?.let { InterestRoutes.clubDetail(it) }
            "activity_detail" -> resolvedId?.let { Routes.activityDetail(it) }
            "activity_create", "activityCreate" -> Routes.activityCreate()
            "topic_create", "topicCreate" -> Routes.topicCreate()
            "dynamic_detail", "dynamicDetail", "momentDetail", "moment_detail" ->
                resolvedId?.let { resolveDynamicDetailRoute(it, mergedArgs) }

            "dynamic_create", "dynamicCreate" -> Routes.dynamicCreate()
            "space_detail", "space" -> {
                // The path segment has priority over any user id in the args.
                extractUserId(mergedArgs, pathId)?.let { Routes.space(it) }
            }
            "fun_club_detail" -> Uri.decode(pathId).takeIf { it.isNotBlank() }?.let { Routes.funClubDetail(it) }
            "smart_publish_create", "smartPublishCreate", "smart_publish", "smartPublish" -> Routes.smartPublishCreate()
            "fun_club_create", "funClubCreate" -> Routes.funClubCreate()
            "business_order_create", "businessOrderCreate" -> Routes.businessOrderCreate()
            "community_spring_gala", "spring_gala", "springGala",
            "spring_gala_home", "springGalaHome" -> "community_spring_gala"
            "community_spring_gala_detail",
            "spring_gala_detail", "springGalaDetail" -> resolvedId?.let { Routes.communitySpringGalaDetail(it) }
            "spring_gala_create", "springGalaCreate", "evening_program_create", "eveningProgramCreate",
            "program_create", "programCreate" -> Routes.eveningProgramCreate()
            "group_chat", "groupChat" -> NativeRouteGuard.normalizeRouteId(pathId)?.let { Routes.groupChat(it) }
            "video" -> resolveVideoRoute(mergedArgs)
            "webview" -> {
                // The url is read straight from the raw query string first, so here a query-string
                // url wins over a caller-supplied one, reversing the merge order used elsewhere.
                val url = readQueryParam(queryPart, "url").ifBlank {
                    mergedArgs?.optString("url")?.trim().orEmpty()
                }.takeIf { it.isNotBlank() }
                url?.let(Routes::web)
            }
            else -> {
                // An unknown name passes through unchanged only if it is a single segment in the
                // static set. For example "/home_camera/" returns "home_camera", and
                // "home_camera/1" returns null.
                if (segments.size == 1 && isStaticRoute(scheme)) normalized else null
            }
        }
    }

    /**
     * Parts with no "=" or an empty key are skipped. A repeated key keeps the last value, because
     * put replaces the earlier one.
     */
    private fun parseQueryArgs(query: String): JSONObject? {
        if (query.isBlank()) return null
        val json = JSONObject()
        query.split("&").forEach { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) return@forEach
            val key = Uri.decode(part.substring(0, eq).trim())
            if (key.isBlank()) return@forEach
            val value = Uri.decode(part.substring(eq + 1))
            json.put(key, value)
        }
        // Returns null when no pair survived, which lets mergeArgs return null when the caller
        // also passed no args.
        return json.takeIf { it.length() > 0 }
    }

    /**
     * Keys are compared raw, without decoding or trimming, while values are decoded. When a key
     * repeats, the first occurrence wins.
     */
    private fun readQueryParam(query: String, key: String): String {
        if (query.isBlank()) return ""
        return query.split("&")
            .mapNotNull { part ->
                val eq = part.indexOf('=')
                if (eq <= 0) return@mapNotNull null
                val existingKey = part.substring(0, eq)
                if (existingKey != key) return@mapNotNull null
                Uri.decode(part.substring(eq + 1))
            }
            .firstOrNull()
            .orEmpty()
            .trim()
    }

    /**
     * Names listed here are accepted as native routes exactly as written when no mapping above
     * matches.
     */
    private fun isStaticRoute(route: String): Boolean {
        return route in setOf(
            "community_spring_gala",
            "publish_activity",
            "publish_dynamic",
            "publish_topic",
            "publish_evening_program",
            "publish_business_order",
            "create_fun_club",
            "home_camera",
            "smart_publish"
        )
    }

    private fun parseEmbeddedJson(raw: String): JSONObject? {
        if (!raw.startsWith("{")) return null
        // Malformed JSON becomes null instead of throwing, so resolve then treats the whole string
        // as a plain key.
        return raw.runCatching { JSONObject(this) }.getOrNull()
    }

    /**
     * Returns null only when both inputs are null; otherwise it builds a new object. Embedded
     * values are copied first and primary second, so primary wins on shared keys.
     */
    private fun mergeArgs(primary: JSONObject?, embedded: JSONObject?): JSONObject? {
        if (primary == null && embedded == null) return null
        val merged = JSONObject()
        embedded?.keys()?.forEach { key -> merged.put(key, embedded.opt(key)) }
        primary?.keys()?.forEach { key -> merged.put(key, primary.opt(key)) }
        return merged
    }

    /**
     * The id is taken from pathId, then the generic id keys (which include "user_id"), then "uid",
     * and the choice is passed to NativeRouteGuard.normalizeRouteId.
     */
    private fun extractUserId(args: JSONObject?, pathId: String = ""): String? {
        return NativeRouteGuard.normalizeRouteId(
            pathId.takeIf { it.isNotBlank() }
                ?: extractContentId(args).ifBlank {
                    args?.optString("uid").orEmpty().trim()
                }
        )
    }

    private fun extractContentId(args: JSONObject?): String {
        if (args == null) return ""
        // Order decides ties. With {"id":"5","user_id":"9"} the result is "5", so a space route
        // built from these args uses 5 rather than the user id.
        return listOf("id", "content_id", "moment_id", "dynamic_id", "activity_id", "course_id", "topic_id", "user_id", "program_id")
            .firstNotNullOfOrNull { key ->
                args.optString(key).trim().takeIf { it.isNotBlank() }
            }
            .orEmpty()
    }
}
