// Stand-in for the backend (not the real server): friends, user search, notifications and owner
// groups of the in-memory StubServer (registered by the IM area). friends, friends/nearby,
// friends/requests (send, received, sent, accept, reject), user/search, notifications,
// groups/owner/activities.
package com.fenvovel.mryq.stubserver

import com.google.gson.JsonObject

internal fun StubServer.friendsAndNotices(r: Router, im: StubIm) {
    val acc = accounts

    fun friendStatus(me: String?, other: String): String = when {
        me == null -> "none"
        me == other -> "self"
        im.friends.has("friend:$me", other) -> "friend"
        im.friendRequests.all().any { it.str("from_user_id") == me && it.str("to_user_id") == other && it.str("status") == "pending" } -> "pending"
        im.friendRequests.all().any { it.str("from_user_id") == other && it.str("to_user_id") == me && it.str("status") == "pending" } -> "received"
        else -> "none"
    }

    fun requestView(f: JsonObject): JsonObject {
        val from = acc.user(f.str("from_user_id")); val to = acc.user(f.str("to_user_id"))
        fun mask(p: String?) = p?.takeIf { it.length >= 7 }?.let { it.take(3) + "****" + it.takeLast(4) } ?: ""
        return f.deepCopy().put("request_id" to f.str("id"),
            "from_nickname" to from?.str("nickname"), "from_avatar" to from?.str("avatar"), "from_phone_masked" to mask(from?.str("phone")),
            "to_nickname" to to?.str("nickname"), "to_avatar" to to?.str("avatar"), "to_phone_masked" to mask(to?.str("phone")))
    }

    fun answer(q: Req, accept: Boolean): Any? {
        val me = q.uid()
        val f = im.friendRequests.must(q.p("request_id"))
        if (f.str("to_user_id") != me || f.str("status") != "pending") throw Halt(400, 400, "申请已处理")
        f.put("status" to if (accept) "accepted" else "rejected", "handled_at" to now())
        if (accept) {
            im.friends.mark("friend:$me", f.str("from_user_id"), true)
            im.friends.mark("friend:" + f.str("from_user_id"), me, true)
            im.notify(f.str("from_user_id"), "friend_accepted", "好友申请已通过", "${acc.brief(me).str("nickname")}通过了你的好友申请", "user", me, obj("user_id" to me))
        }
        return null
    }

    r.get("friends") { q ->
        val me = q.uid()
        q.pageOf(im.friends.set("friend:$me").map { id ->
            val u = acc.brief(id)
            obj("id" to id, "friend_user_id" to id, "user_id" to id, "nickname" to u.str("nickname"), "avatar" to u.str("avatar"))
        })
    }
    r.get("friends/nearby") { q ->
        val me = q.userId
        val lat = q.q("lat")?.toDoubleOrNull(); val lng = q.q("lng")?.toDoubleOrNull()
        val radius = q.q("radius")?.toDoubleOrNull()
        val list = acc.users.all().filter { it.str("user_id") != me && it.has("location_lat") }.map { u ->
            val d = if (lat != null && lng != null) km(lat, lng, u.dbl("location_lat"), u.dbl("location_lng")) else 0.0
            obj("user_id" to u.str("user_id"), "nickname" to u.str("nickname"), "avatar" to u.str("avatar"), "gender" to u.str("gender"),
                "province" to u.str("province"), "city" to u.str("city"), "lat" to u.dbl("location_lat"), "lng" to u.dbl("location_lng"), "distance" to d)
        }.filter { radius == null || it.dbl("distance") <= radius }.sortedBy { it.dbl("distance") }
        q.pageOf(list)
    }
    r.get("user/search") { q ->
        val me = q.userId
        val kw = q.q("keyword")?.trim().orEmpty()
        if (kw.isEmpty()) return@get q.pageOf(emptyList())
        q.pageOf(acc.users.all().filter { it.str("nickname").contains(kw) || it.str("phone") == kw || it.str("user_id") == kw }.map { u ->
            obj("user_id" to u.str("user_id"), "nickname" to u.str("nickname"), "avatar" to u.str("avatar"), "phone" to "", "bio" to u.str("bio"),
                "province" to u.str("province"), "city" to u.str("city"), "friend_status" to friendStatus(me, u.str("user_id")))
        })
    }
    r.post("friends/requests") { q ->
        val me = q.uid()
        val to = q.b("user_id") ?: throw Halt(400, 400, "user_id required")
        acc.users.must(to)
        when (friendStatus(me, to)) {
            "self" -> throw Halt(400, 400, "不能添加自己")
            "friend" -> throw Halt(400, 400, "已经是好友")
            "pending" -> throw Halt(400, 400, "已发送申请")
        }
        val f = im.friendRequests.put(obj("id" to newId("fr"), "from_user_id" to me, "to_user_id" to to, "message" to q.body.str("message"),
            "status" to "pending", "created_at" to now()))
        im.notify(to, "friend_request", "好友申请", "${acc.brief(me).str("nickname")}请求添加你为好友", "friend_request", f.str("id"), obj("user_id" to me))
        requestView(f)
    }
    r.get("friends/requests/received") { q -> val me = q.uid(); q.pageOf(im.friendRequests.where { it.str("to_user_id") == me }.map { requestView(it) }) }
    r.get("friends/requests/sent") { q -> val me = q.uid(); q.pageOf(im.friendRequests.where { it.str("from_user_id") == me }.map { requestView(it) }) }
    r.post("friends/requests/{request_id}/accept") { q -> answer(q, true) }
    r.post("friends/requests/{request_id}/reject") { q -> answer(q, false) }

    r.get("notifications") { q ->
        val me = q.uid()
        val type = q.q("type")
        val list = im.notifications.where { it.str("user_id") == me && (type == null || it.str("type").contains(type)) }
        val reply = q.pageOf(list)
        list.forEach { it.put("is_read" to true) }
        reply
    }

    r.get("groups/owner/activities") { q ->
        val me = q.uid()
        val st = q.q("status")
        q.pageOf(activity.activitiesBy(me).filter { st == null || it.str("status") == st }.map { a ->
            obj("id" to a.str("activity_id"), "title" to a.str("title"), "description" to a.str("description"), "location" to a.str("location_name"),
                "start_time" to a.str("start_time"), "end_time" to a.str("end_time"), "max_members" to a.int("max_participants"),
                "member_count" to activity.registrations.count("act:" + a.str("activity_id")), "owner_id" to me, "status" to a.str("status"),
                "type" to a.str("type"), "created_at" to a.str("created_at"), "updated_at" to a.str("updated_at"), "group_id" to a.str("group_id"))
        })
    }
}
