// Stand-in for the backend (not the real server): accounts area of the in-memory StubServer.
// auth/* (SMS code, phone/password login, register, refresh, logout, password reset, cancellation),
// app/init-config, app/version-status, push/device, user/* (info, avatar, interests, location,
// summary, counts, favorites, activity locations, social stats, blacklist, real name, check-in),
// points, invite codes, followers/following, complaints; the pet page that init-config names.
package com.fenvovel.mryq.stubserver

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class StubAccounts(private val s: StubServer) {
    /** phone -> last code the server made (read by tests through StubServer.smsCode). */
    val smsCodes = ConcurrentHashMap<String, String>()
    val users = Table("user_id")
    private val passwords = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    val devices = ConcurrentHashMap<String, JsonObject>()
    val follows = Marks() // "follow:<target>" -> followers
    val blacklist = Marks() // "black:<owner>" -> blocked user ids
    private val followedAt = ConcurrentHashMap<String, String>()
    val locations = Table("id")
    val realNames = ConcurrentHashMap<String, JsonObject>()
    val checkins = Table("id")
    val points = ConcurrentHashMap<String, Int>()
    val inviteCodes = ConcurrentHashMap<String, String>() // code -> user id
    val uplines = ConcurrentHashMap<String, String>() // user -> inviter
    val complaints = Table("id")

    /** URL of the pet page (app/init-config and the user's pet_url). */
    val petUrl: String get() = s.origin + "/pet"

    fun user(id: String?): JsonObject? = users[id]
    fun userOfToken(token: String): String? = tokens[token]?.takeIf { users[it] != null }
    fun byPhone(phone: String): JsonObject? = users.all().firstOrNull { it.str("phone") == phone }

    fun ensureUser(phone: String, nickname: String, password: String?): JsonObject {
        val u = byPhone(phone) ?: users.put(obj(
            "user_id" to s.newId("u"), "nickname" to nickname, "avatar" to "", "phone" to phone,
            "gender" to "", "age" to 0, "bio" to "", "level" to "1", "growth_value" to 0,
            "pet_url" to petUrl, "created_at" to s.now(), "birthday" to "", "location" to "",
            "province" to "", "city" to "", "district" to "", "balance" to 0.0,
        ).also { it.add("interest", arr(emptyList())) })
        if (password != null) passwords[u.str("user_id")] = password
        return u
    }

    fun issueTokens(userId: String): JsonObject {
        val token = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        tokens[token] = userId
        refreshTokens[refresh] = userId
        // Tokens here never expire, despite expires_in 7200. An access token lasts until logout or
        // account cancellation, and a refresh token until it is used once at auth/refresh.
        return obj("token" to token, "refresh_token" to refresh, "expires_in" to 7200)
    }

    /** The public view of a user (no password), with is_self / is_following for [viewer]. */
    fun view(u: JsonObject, viewer: String?): JsonObject = u.deepCopy().put(
        "is_self" to (viewer == u.str("user_id")),
        "is_following" to follows.has("follow:" + u.str("user_id"), viewer),
    )

    /** Short author fields used by many records. */
    fun brief(userId: String?): JsonObject {
        val u = user(userId)
        return obj("user_id" to (userId ?: ""), "nickname" to (u?.str("nickname") ?: ""), "avatar" to (u?.str("avatar") ?: ""))
    }

    private fun checkCode(phone: String, code: String) {
        if (code.isBlank() || smsCodes[phone] != code) throw Halt(400, 400, "验证码错误")
        smsCodes.remove(phone)
    }

    private fun loginReply(u: JsonObject, isNew: Boolean): JsonObject {
        val id = u.str("user_id")
        val t = issueTokens(id)
        return t.put("user_id" to id, "is_new_user" to isNew)
            .also {
                it.add("user_info", view(u, id))
                it.add("data", obj("id" to id, "is_new_user" to isNew))
            }
    }

    private fun bindReferral(userId: String, code: String?) {
        val inviter = code?.let { inviteCodes[it] } ?: return
        if (inviter != userId) uplines.putIfAbsent(userId, inviter)
    }

    fun inviteCodeOf(userId: String): String =
        inviteCodes.entries.firstOrNull { it.value == userId }?.key
            ?: ("IV" + userId.filter { it.isDigit() }.padStart(6, '0')).also { inviteCodes[it] = userId }

    fun install(r: Router) {
        r.post("auth/send-code") { q ->
            val phone = q.b("phone") ?: throw Halt(400, 400, "phone required")
            // No SMS is sent. The code is only stored in smsCodes, where tests read it. The reply
            // says it expires in 300 seconds, but it stays valid until checkCode consumes it or a
            // newer code for the same phone replaces it.
            val code = (100000 + (Math.random() * 900000).toInt()).toString()
            smsCodes[phone] = code
            obj("phone" to phone, "type" to q.b("type"), "expires_in" to 300)
        }
        r.post("auth/password/reset/code") { q ->
            val phone = q.b("phone") ?: throw Halt(400, 400, "phone required")
            if (byPhone(phone) == null) throw Halt(400, 400, "账号不存在")
            smsCodes[phone] = (100000 + (Math.random() * 900000).toInt()).toString()
            obj("phone" to phone, "expires_in" to 300)
        }
        r.post("auth/phone-login") { q ->
            val phone = q.b("phone") ?: throw Halt(400, 400, "phone required")
            checkCode(phone, q.b("sms_code") ?: "")
            val isNew = byPhone(phone) == null
            val u = ensureUser(phone, "用户${phone.takeLast(4)}", null)
            if (isNew) bindReferral(u.str("user_id"), q.b("referral_code"))
            loginReply(u, isNew)
        }
        r.post("auth/register") { q ->
            val phone = q.b("phone") ?: throw Halt(400, 400, "phone required")
            if (byPhone(phone) != null) throw Halt(400, 400, "手机号已注册")
            checkCode(phone, q.b("sms_code") ?: "")
            val u = ensureUser(phone, "用户${phone.takeLast(4)}", q.b("password") ?: "")
            bindReferral(u.str("user_id"), q.b("referral_code"))
            loginReply(u, true)
        }
        r.post("auth/login") { q ->
            val u = byPhone(q.b("phone") ?: "")
            if (u == null || passwords[u.str("user_id")] == null || passwords[u.str("user_id")] != q.b("password")) {
                throw Halt(400, 400, "手机号或密码错误")
            }
            loginReply(u, false).also { it.remove("data") }
        }
        // WeChat login is not available in this stub, so both WeChat routes always fail with 400.
        r.post("auth/wechat/login") { throw Halt(400, 400, "微信登录不可用") }
        r.post("auth/wechat/app-login") { throw Halt(400, 400, "微信登录不可用") }
        r.post("auth/refresh") { q ->
            val old = q.b("refresh_token") ?: ""
            val userId = refreshTokens.remove(old)?.takeIf { users[it] != null } ?: throw Halt(401, 401, "invalid refresh token")
            issueTokens(userId)
        }
        r.post("auth/logout") { q ->
            q.uid()
            q.token?.let { tokens.remove(it) }
            null
        }
        r.post("auth/password/reset") { q ->
            val phone = q.b("phone") ?: ""
            val u = byPhone(phone) ?: throw Halt(400, 400, "账号不存在")
            checkCode(phone, q.b("sms_code") ?: "")
            val pw = q.b("new_password") ?: ""
            if (pw.isEmpty() || pw != q.b("confirm_password")) throw Halt(400, 400, "两次密码不一致")
            passwords[u.str("user_id")] = pw
            null
        }
        r.get("auth/account/cancellation/check") { q ->
            val id = q.uid()
            // Only paid orders block cancellation here. Each one adds the same blocker text, so
            // two paid orders give two identical entries.
            val blockers = s.mall.orders.where { it.str("user_id") == id && it.str("status") == "paid" }.map { "有未完成的订单" }
            obj("can_cancel" to blockers.isEmpty(), "cancellable" to blockers.isEmpty(), "allowed" to blockers.isEmpty())
                .also { it.add("blockers", s.json(blockers)) }
        }
        r.post("auth/account/cancellation") { q ->
            val id = q.uid()
            // Only the user row and its tokens are removed. Passwords, follows, points and invite
            // codes stay. A later phone login with the same number creates a new user id, because
            // byPhone no longer finds the old row.
            users.remove(id)
            tokens.values.removeIf { it == id }
            refreshTokens.values.removeIf { it == id }
            null
        }
        r.get("app/init-config") { _ ->
            val ws = s.origin.replace("http://", "ws://") + "/api/v1/ws/connect"
            obj("platform" to "android").also {
                it.add("endpoints", obj(
                    "api_domain" to s.origin, "pet_url" to petUrl, "upload_domain" to s.origin,
                    "websocket_url" to ws, "share_domain" to s.origin,
                ))
            }
        }
        // The pet page (the AI companion's H5 page the agents open), served by this server.
        r.add("GET", "pet") { _ ->
            Raw("<html><head><meta charset=\"utf-8\"><title>问伴</title></head><body><h1>问伴</h1><p>你好，我是问伴，想聊点什么？</p></body></html>".toByteArray(), "text/html; charset=utf-8")
        }
        // The reply is fixed: status is always false, whatever the client sends.
        r.get("app/version-status") { _ -> obj("status" to false) }
        r.post("push/device") { q ->
            val token = q.b("device_token") ?: throw Halt(400, 400, "device_token required")
            devices[token] = q.body.deepCopy().put("user_id" to q.userId, "updated_at" to s.now())
            obj("device_token" to token)
        }

        // ---- user info ----
        r.get("user/info") { q ->
            val id = q.q("user_id") ?: q.uid()
            view(users.must(id), q.userId)
        }
        r.put("user/info") { q ->
            val u = q.me()
            for (k in listOf("nickname", "gender", "age", "bio", "location", "province", "city", "district", "birthday", "avatar")) {
                q.body.get(k)?.takeIf { !it.isJsonNull }?.let { u.add(k, it.deepCopy()) }
            }
            view(u, q.uid())
        }
        r.post("user/avatar") { q ->
            val u = q.me()
            u.put("avatar" to (q.b("avatar") ?: ""))
            view(u, q.uid())
        }
        r.put("user/interest") { q ->
            q.me().add("interest", q.body.get("interest")?.deepCopy() ?: arr(emptyList()))
            null
        }
        r.put("user/location") { q ->
            q.me().put(
                "location_lat" to q.body.dbl("location_lat"), "location_lng" to q.body.dbl("location_lng"),
                "province" to (q.b("province") ?: q.me().str("province")), "city" to (q.b("city") ?: q.me().str("city")),
            )
            null
        }
        r.get("user/summary") { q ->
            val id = q.q("user_id") ?: q.uid()
            obj("user_id" to id, "followers_count" to follows.count("follow:$id"), "following_count" to followingOf(id).size,
                "unread_count" to s.im.unreadNotifications(id))
        }
        r.get("user/content-counts") { q ->
            val id = q.q("user_id") ?: q.uid()
            obj("user_id" to id, "moment_count" to s.content.momentsOf(id).size, "activity_count" to s.activity.activitiesBy(id).size)
        }
        r.get("user/social-stats") { q ->
            val id = q.q("user_id") ?: q.uid()
            obj("user_id" to id, "followers_count" to follows.count("follow:$id"), "following_count" to followingOf(id).size,
                "likes_received" to s.content.likesReceived(id), "comments_received" to s.content.commentsReceived(id),
                "collections_received" to s.content.collectsReceived(id), "greetings_received" to 0)
        }
        r.get("user/favorites") { q ->
            val id = q.uid()
            val type = q.q("type")
            // The app's tab types ("dynamic" for moments) are matched the way collects are stored.
            q.pageOf(s.content.favoritesOf(id).filter { type == null || it.str("type") == s.content.norm(type) })
        }

        // ---- activity locations ----
        r.get("user/activity-locations") { q ->
            val id = q.uid()
            obj().also { it.add("list", arr(locations.where { l -> l.str("user_id") == id })) }
        }
        r.post("user/activity-locations") { q ->
            val row = obj("id" to s.newId("loc"), "user_id" to q.uid(), "created_at" to s.now(), "updated_at" to s.now()).merge(q.body)
            locations.put(row)
        }
        r.get("user/activity-locations/{locationId}") { q -> ownLocation(q) }
        r.put("user/activity-locations/{locationId}") { q -> ownLocation(q).merge(q.body, setOf("id", "user_id")).put("updated_at" to s.now()) }
        r.delete("user/activity-locations/{locationId}") { q -> locations.remove(ownLocation(q).str("id")); null }

        // ---- blacklist ----
        r.post("user/blacklist") { q ->
            val target = q.b("user_id") ?: throw Halt(400, 400, "user_id required")
            blacklist.mark("black:" + q.uid(), target, true)
            null
        }
        r.delete("user/blacklist/{userId}") { q -> blacklist.mark("black:" + q.uid(), q.p("userId"), false); null }
        r.get("user/blacklist") { q ->
            val ids = blacklist.set("black:" + q.uid()).toList()
            q.pageOf(ids.map { id -> brief(id).put("userId" to id) })
        }

        // ---- real name ----
        r.post("user/real-name-verify") { q ->
            val name = q.b("real_name") ?: ""
            val idCard = q.b("id_card_number") ?: ""
            // Only the shape is checked: a non-blank name and 17 digits followed by a digit or X.
            // No outside identity check is made, so any well-formed pair is stored as verified at
            // once.
            if (name.isBlank() || !Regex("^\\d{17}[\\dXx]$").matches(idCard)) throw Halt(400, 400, "身份信息格式不正确")
            realNames[q.uid()] = obj("real_name" to name, "status" to "verified")
            null
        }
        r.get("user/real-name-status") { q ->
            val v = realNames[q.uid()]
            obj("status" to (v?.str("status") ?: "unverified"), "verified" to (v != null))
        }

        // ---- invite / commission ----
        r.get("commission/invite-code") { q ->
            val id = q.uid()
            obj("invite_code" to inviteCodeOf(id), "total_bind" to uplines.values.count { it == id }, "total_scan" to 0)
        }
        r.get("invite/inviter") { q ->
            val code = q.q("invite_code") ?: ""
            val inviter = inviteCodes[code] ?: throw Halt(404, 404, "邀请码不存在")
            brief(inviter).put("invite_code" to code)
        }
        r.post("user/invite-relations") { q ->
            val id = q.uid()
            val inviter = inviteCodes[q.b("invite_code") ?: ""] ?: throw Halt(400, 400, "邀请码不存在")
            if (inviter == id) throw Halt(400, 400, "不能绑定自己")
            if (uplines.putIfAbsent(id, inviter) != null) throw Halt(400, 400, "已绑定邀请人")
            null
        }

        // ---- check-in / points ----
        r.post("user/checkin") { q ->
            val id = q.uid()
            val today = s.now().take(10)
            if (checkins.all().any { it.str("user_id") == id && it.str("checkin_date") == today }) throw Halt(400, 400, "今日已打卡")
            val days = checkins.where { it.str("user_id") == id }.size + 1
            checkins.put(obj("id" to s.newId("ck"), "user_id" to id, "checkin_date" to today, "base_reward" to 10, "extra_reward" to 0,
                "consecutive_days" to days, "created_at" to s.now()))
            val total = points.merge(id, 10, Int::plus) ?: 10
            obj("reward_points" to 10, "current_points" to total, "total_days" to days, "continuous_days" to days)
        }
        r.get("user/checkin/records") { q ->
            val id = q.uid()
            q.pageOf(checkins.where { it.str("user_id") == id })
        }
        r.get("points/points") { q ->
            val id = q.uid()
            val p = points[id] ?: 0
            obj("user_id" to id, "points" to p, "total" to p, "used" to 0, "expired" to 0)
        }

        // ---- followers ----
        r.get("user/followers") { q ->
            val id = q.uid()
            q.pageOf(follows.set("follow:$id").map { follower(it, id, followsBack = true) })
        }
        r.get("user/following") { q ->
            val id = q.uid()
            q.pageOf(followingOf(id).map { follower(it, id, followsBack = false) })
        }
        r.post("content/follow") { q ->
            val me = q.uid()
            val target = q.body.any("user_id", "target_id", "followee_id", "id").ifEmpty { throw Halt(400, 400, "user_id required") }
            if (target == me) throw Halt(400, 400, "不能关注自己")
            users.must(target)
            follows.mark("follow:$target", me, true)
            followedAt["$me>$target"] = s.now()
            s.im.notify(target, "follow", "新的关注", "${user(me)?.str("nickname")} 关注了你", "user", me, obj("follower_id" to me))
            obj("is_following" to true, "followers_count" to follows.count("follow:$target"))
        }
        r.delete("content/follow/{id}") { q ->
            val me = q.uid()
            follows.mark("follow:" + q.p("id"), me, false)
            obj("is_following" to false, "followers_count" to follows.count("follow:" + q.p("id")))
        }

        r.post("complaints") { q ->
            val row = obj("id" to s.newId("cp"), "user_id" to q.uid(), "status" to "pending", "created_at" to s.now()).merge(q.body)
            complaints.put(row)
        }
    }

    fun followingOf(id: String): List<String> = users.all().map { it.str("user_id") }.filter { follows.has("follow:$it", id) }

    private fun follower(other: String, me: String, followsBack: Boolean): JsonObject {
        val u = user(other)
        return obj(
            "user_id" to other, "nickname" to (u?.str("nickname") ?: ""), "avatar" to (u?.str("avatar") ?: ""),
            "age" to (u?.int("age") ?: 0), "gender" to (u?.str("gender") ?: ""), "region" to (u?.str("city") ?: ""),
            "followed_at" to (followedAt[if (followsBack) "$other>$me" else "$me>$other"] ?: ""),
            "is_followed" to follows.has("follow:$me", other), "is_following" to follows.has("follow:$other", me),
            "is_verified" to realNames.containsKey(other),
        )
    }

    private fun ownLocation(q: Req): JsonObject {
        val l = locations.must(q.p("locationId"))
        if (l.str("user_id") != q.uid()) throw Halt(404, 404, "not found")
        return l
    }
}
