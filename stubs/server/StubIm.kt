// Stand-in for the backend (not the real server): IM / chat area of the in-memory StubServer.
// Groups (one per activity, made when the activity is published; joined by registering), their
// conversations and messages (im/*), the chat WebSocket at /api/v1/ws/connect (ping -> pong; a
// message sent through the REST send endpoint reaches every member's socket as im.message.new),
// and the users' notifications (likes, comments, follows), friends and friend requests.
package com.fenvovel.mryq.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

internal class StubIm(private val s: StubServer) {
    val groups = Table("group_id")
    val members = Marks() // "group:<id>" -> user ids
    private val joinedAt = ConcurrentHashMap<String, String>()
    val messages = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>() // conversation -> oldest first
    private val sockets = ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>() // user -> open sockets
    val notifications = Table("id")
    val friendRequests = Table("id")
    val friends = Marks() // "friend:<user>" -> friend ids

    fun closeAll() {
        sockets.values.flatten().forEach { runCatching { it.close(1001, "server shutdown") } }
        sockets.clear()
    }

    /** Creates the chat group of an activity (or any owner), with the owner as first member. */
    fun createGroup(name: String, ownerId: String, avatar: String = "", activityId: String? = null, lat: Double = 0.0, lng: Double = 0.0): JsonObject {
        val g = groups.put(obj(
            "group_id" to s.newId("g"), "name" to name, "avatar" to avatar, "owner_id" to ownerId,
            "activity_id" to activityId, "announcement" to "", "created_at" to s.now(),
            "latitude" to lat, "longitude" to lng, "status" to "active",
        ))
        join(g.str("group_id"), ownerId)
        return g
    }

    fun join(groupId: String, userId: String) {
        val key = "group:$groupId"
        if (members.has(key, userId)) return
        members.mark(key, userId, true)
        joinedAt["$groupId>$userId"] = s.now()
        val u = s.accounts.brief(userId)
        push(groupId, obj("type" to "im.member.joined", "group_id" to groupId).also {
            it.add("data", obj("user_id" to userId, "nickname" to u.str("nickname"), "user_avatar" to u.str("avatar")))
        })
    }

    fun leave(groupId: String, userId: String) {
        if (!members.has("group:$groupId", userId)) return
        members.mark("group:$groupId", userId, false)
        push(groupId, obj("type" to "im.member.left", "group_id" to groupId).also { it.add("data", obj("user_id" to userId)) })
    }

    fun dismiss(groupId: String) {
        push(groupId, obj("type" to "im.group.dismissed", "group_id" to groupId))
        groups[groupId]?.put("status" to "dismissed")
    }

    /** Sends [event] to every open socket of the group's members. */
    private fun push(groupId: String, event: JsonObject) {
        val text = event.toString()
        members.set("group:$groupId").forEach { uid -> sockets[uid]?.forEach { runCatching { it.send(text) } } }
    }

    private fun groupView(g: JsonObject, viewer: String?): JsonObject {
        val id = g.str("group_id")
        val owner = s.accounts.brief(g.str("owner_id"))
        val last = messages[id]?.lastOrNull()
        return g.deepCopy().put(
            "id" to id, "conversation_id" to id, "target_id" to id, "conversation_type" to "group", "type" to "group",
            "group_name" to g.str("name"), "member_count" to members.count("group:$id"),
            "owner_nickname" to owner.str("nickname"), "owner_avatar" to owner.str("avatar"),
            "is_member" to members.has("group:$id", viewer),
            "last_message" to (last?.let { preview(it) } ?: ""), "last_message_at" to (last?.str("created_at") ?: ""),
            "unread_count" to 0,
        )
    }

    private fun preview(m: JsonObject): String {
        val c = m.get("content")?.takeIf { it.isJsonObject }?.asJsonObject
        return when (m.str("message_type")) {
            "text" -> c?.str("text") ?: ""
            "image" -> "[图片]"
            "video" -> "[视频]"
            "voice" -> "[语音]"
            "activity" -> "[活动] " + (c?.str("title") ?: "")
            else -> ""
        }
    }

    private fun memberGroup(q: Req): JsonObject {
        val g = groups.must(q.p("conversation_id").ifEmpty { q.p("group_id") })
        if (!members.has("group:" + g.str("group_id"), q.uid())) throw Halt(403, 403, "不是群成员")
        return g
    }

    fun install(r: Router) {
        // The chat socket: the token comes as "Authorization: Bearer" or ?token=.
        r.get("ws/connect") { q ->
            val uid = q.userId ?: throw Halt(401, 401, "unauthorized")
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets.getOrPut(uid) { CopyOnWriteArrayList() }.add(webSocket)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val type = runCatching { JsonParser.parseString(text).asJsonObject.str("type") }.getOrDefault("")
                    if (type == "ping") webSocket.send(obj("type" to "pong", "timestamp" to System.currentTimeMillis()).toString())
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    sockets[uid]?.remove(webSocket)
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    sockets[uid]?.remove(webSocket)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    sockets[uid]?.remove(webSocket)
                }
            })
        }

        r.get("im/conversations") { q ->
            val uid = q.uid()
            val list = groups.where { members.has("group:" + it.str("group_id"), uid) }.map { groupView(it, uid) }
            obj("total" to list.size).also { it.add("list", arr(list)) }
        }
        r.get("im/conversations/{conversation_id}") { q -> groupView(memberGroup(q), q.uid()) }
        r.get("im/conversations/{conversation_id}/messages") { q ->
            val g = memberGroup(q)
            q.pageOf(messages[g.str("group_id")].orEmpty().reversed())
        }
        r.post("im/conversations/{conversation_id}/messages") { q ->
            val g = memberGroup(q)
            val uid = q.uid()
            val gid = g.str("group_id")
            val type = q.body.any("message_type", "type").ifEmpty { "text" }
            val content: JsonElement = when {
                type == "voice" && q.body.get("content") == null ->
                    obj("voice" to q.body.str("voice"), "url" to q.body.str("voice"), "duration" to q.body.int("duration"))
                else -> q.body.get("content")?.deepCopy() ?: obj()
            }
            val content2 = if (content.isJsonPrimitive) runCatching { JsonParser.parseString(content.asString) }.getOrDefault(obj("text" to content.asString)) else content
            val u = s.accounts.brief(uid)
            val m = obj(
                "message_id" to s.newId("m"), "id" to "", "conversation_id" to gid, "conversation_type" to "group",
                "sender_id" to uid, "sender_name" to u.str("nickname"), "sender_avatar" to u.str("avatar"),
                "message_type" to type, "created_at" to s.now(), "timestamp" to System.currentTimeMillis(),
            )
            m.put("id" to m.str("message_id"))
            m.add("content", content2)
            messages.getOrPut(gid) { CopyOnWriteArrayList() }.add(m)
            push(gid, obj("type" to "im.message.new", "conversation_type" to "group", "conversation_id" to gid, "target_id" to gid)
                .also { it.add("message", m.deepCopy()) })
            m
        }
        r.get("im/groups/{group_id}/members") { q ->
            val g = groups.must(q.p("group_id"))
            val gid = g.str("group_id")
            val list = members.set("group:$gid").map { uid ->
                val u = s.accounts.brief(uid)
                obj("user_id" to uid, "nickname" to u.str("nickname"), "user_avatar" to u.str("avatar"), "avatar" to u.str("avatar"),
                    "role" to if (uid == g.str("owner_id")) "owner" else "member", "is_owner" to (uid == g.str("owner_id")),
                    "joined_at" to (joinedAt["$gid>$uid"] ?: ""))
            }.sortedBy { it.str("joined_at") }
            q.pageOf(list).also { it.add("members", it.get("list")) }
        }
        r.get("im/groups/my") { q ->
            val uid = q.uid()
            q.pageOf(groups.where { members.has("group:" + it.str("group_id"), uid) }.map { groupView(it, uid) })
                .also { it.add("groups", it.get("list")) }
        }
        r.get("im/groups") { q ->
            val uid = q.userId
            // getGroups reads an envelope inside the envelope; it lists the active groups the user is a member of.
            val mine = groups.where { it.str("status") == "active" && members.has("group:" + it.str("group_id"), uid) }
            s.success(q.pageOf(mine.map { groupView(it, uid) }).also { it.add("groups", it.get("list")) })
        }
        r.get("im/groups/nearby") { q ->
            val lat = q.q("lat")?.toDoubleOrNull()
            val lng = q.q("lng")?.toDoubleOrNull()
            val maxKm = q.q("distance")?.toDoubleOrNull()
            val list = groups.where { it.str("status") == "active" }.map { g ->
                val d = if (lat != null && lng != null) km(lat, lng, g.dbl("latitude"), g.dbl("longitude")) else 0.0
                groupView(g, q.userId).put("distance" to d)
            }.filter { maxKm == null || it.dbl("distance") <= maxKm }.sortedBy { it.dbl("distance") }
            q.pageOf(list)
        }
        s.friendsAndNotices(r, this)
    }

    fun unreadNotifications(userId: String): Int = notifications.where { it.str("user_id") == userId && !it.bool("is_read") }.size

    /** Records a notification for [userId] (skipped when the actor is the user). */
    fun notify(userId: String?, type: String, title: String, content: String, relatedType: String?, relatedId: String?, data: JsonObject) {
        if (userId.isNullOrEmpty() || s.accounts.user(userId) == null) return
        notifications.put(obj(
            "id" to s.newId("n"), "user_id" to userId, "type" to type, "title" to title, "content" to content,
            "related_type" to relatedType, "related_id" to relatedId, "is_read" to false, "created_at" to s.now(),
        ).also { it.add("data", data) })
    }
}

/** Great-circle distance in km. */
internal fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return Math.round(2 * r * Math.asin(Math.sqrt(a)) * 100) / 100.0
}
