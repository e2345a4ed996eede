// Stand-in for the backend (not the real server): content area of the in-memory StubServer.
// Moments, topics (posts), spring-gala programs, comments and replies on any content, likes,
// collects/favorites, the square and the nearby/following feeds. Likes and collects are kept per
// user, so counts change with every toggle; what is published is listed. Paths and shapes follow
// the app's ContentApiService (content/...): comment posts answer the created comment, comment
// likes {liked, like_count}, likes/collects a non-null state object.
package com.fenvovel.mryq.stubserver

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse

internal class StubContent(private val s: StubServer) {
    val moments = Table("id")
    val topics = Table("id")
    val programs = Table("id")
    val comments = Table("comment_id")
    val likes = Marks() // "like:<type>:<id>" and "clike:<commentId>"
    val collects = Marks() // "collect:<type>:<id>"
    private val collectRecords = Table("id")
    val categories = listOf("歌舞" to "dance", "戏曲" to "opera", "器乐" to "music", "语言" to "talk").mapIndexed { i, (n, c) ->
        obj("id" to "sf${i + 1}", "name" to n, "code" to c, "sort_order" to i, "enabled" to true)
    }

    /** Normalised comment/like content type (moment, dynamic -> topic). */
    fun norm(t: String?): String = when (t?.lowercase()?.trim()) {
        null, "" -> "topic"
        "moment", "moments", "dynamic", "topic_post", "post", "topics" -> "topic"
        "program", "programs", "spring_festival", "sf_program", "sf_programs", "video", "videos" -> "sf_program"
        "activities" -> "activity"
        "courses" -> "course"
        else -> t.lowercase().trim()
    }

    /**
     * The type [id] is stored under. The app names some items loosely ("video" for a program or
     * a video moment, no type at all in DELETE content/like/{id}), so a known id decides.
     */
    fun kindOf(type: String?, id: String): String {
        val t = norm(type)
        if (t != "topic" && t != "sf_program" && !type.isNullOrBlank()) return t
        return when {
            programs[id] != null -> "sf_program"
            moments[id] != null || topics[id] != null -> "topic"
            type.isNullOrBlank() && s.activity.activities[id] != null -> "activity"
            type.isNullOrBlank() && s.activity.courses[id] != null -> "course"
            else -> t
        }
    }

    fun findAny(id: String): JsonObject? = moments[id] ?: topics[id] ?: programs[id]
    fun ownerOf(type: String, id: String): String? = when (kindOf(type, id)) {
        "activity" -> s.activity.activities[id]?.str("organizer_id")
        "course" -> null
        "review" -> s.activity.reviews[id]?.str("user_id")
        else -> findAny(id)?.str("user_id")
    }

    fun momentsOf(uid: String) = moments.where { it.str("user_id") == uid }
    fun commentsOn(type: String, id: String): List<JsonObject> {
        val k = kindOf(type, id)
        return comments.where { it.str("content_type") == k && it.str("content_id") == id }
    }
    fun likesReceived(uid: String): Int = (moments.where { it.str("user_id") == uid } + topics.where { it.str("user_id") == uid })
        .sumOf { likes.count("like:topic:" + it.str("id")) } + programs.where { it.str("user_id") == uid }.sumOf { likes.count("like:sf_program:" + it.str("id")) }
    fun commentsReceived(uid: String): Int = comments.where { c -> ownerOf(c.str("content_type"), c.str("content_id")) == uid && c.str("user_id") != uid }.size
    fun collectsReceived(uid: String): Int = collectRecords.where { ownerOf(it.str("type"), it.str("target_id")) == uid }.size
    fun favoritesOf(uid: String): List<JsonObject> = collectRecords.where { it.str("user_id") == uid }

    /** A post (moment/topic) as [viewer] sees it (FeedItemData, TopicItem and TopicDetail read it). */
    fun postView(p: JsonObject, viewer: String?): JsonObject {
        val id = p.str("id")
        val a = s.accounts.brief(p.str("user_id"))
        val likeN = likes.count("like:topic:$id")
        val cs = commentsOn("topic", id)
        val collectN = collects.count("collect:topic:$id")
        return p.deepCopy().put(
            "topic_id" to id, "content_id" to id, "like_count" to likeN, "comment_count" to cs.size, "collect_count" to collectN,
            "share_count" to p.int("share_count"), "author_count" to (cs.map { it.str("user_id") } + p.str("user_id")).toSet().size,
            "title" to p.str("title"), "content" to p.str("content"), "tag_id" to p.str("tag_id"), "updated_at" to p.any("updated_at", "created_at"),
            "is_liked" to likes.has("like:topic:$id", viewer), "is_favorited" to collects.has("collect:topic:$id", viewer),
            "is_collected" to collects.has("collect:topic:$id", viewer), "is_following" to s.accounts.follows.has("follow:" + p.str("user_id"), viewer),
            "is_followed" to s.accounts.follows.has("follow:" + p.str("user_id"), viewer),
            "author_id" to p.str("user_id"), "author_name" to a.str("nickname"), "author_avatar" to a.str("avatar"), "nickname" to a.str("nickname"), "avatar" to a.str("avatar"),
        ).also {
            it.add("user", a); it.add("author", a.deepCopy())
            it.add("stats", obj("view_count" to p.int("view_count"), "comment_count" to cs.size, "like_count" to likeN, "collect_count" to collectN,
                "share_count" to p.int("share_count")))
        }
    }

    private fun participantsOf(p: JsonObject): List<JsonObject> {
        val id = p.str("id")
        val creator = s.accounts.brief(p.str("user_id"))
        val joined = likes.set("like:sf_program:$id").filter { it != p.str("user_id") }
        return listOf(obj("id" to "$id-${creator.str("user_id")}", "user_id" to creator.str("user_id"), "program_id" to id, "nickname" to creator.str("nickname"),
            "avatar" to creator.str("avatar"), "role" to "initiator", "status" to "active", "title" to p.str("title"), "created_at" to p.str("created_at"))) +
            joined.map { uid ->
                val u = s.accounts.brief(uid)
                obj("id" to "$id-$uid", "user_id" to uid, "program_id" to id, "nickname" to u.str("nickname"), "avatar" to u.str("avatar"),
                    "role" to "participant", "status" to "active", "title" to p.str("title"), "created_at" to p.str("created_at"))
            }
    }

    fun programView(p: JsonObject, viewer: String?): JsonObject {
        val id = p.str("id")
        val a = s.accounts.brief(p.str("user_id"))
        val votes = likes.count("like:sf_program:$id")
        val following = s.accounts.follows.has("follow:" + p.str("user_id"), viewer)
        return p.deepCopy().put(
            "like_count" to votes, "votes" to votes, "vote_count" to votes, "vote_user_count" to votes, "is_voted" to likes.has("like:sf_program:$id", viewer),
            "is_favorited" to collects.has("collect:sf_program:$id", viewer), "favorite_count" to collects.count("collect:sf_program:$id"),
            "comment_count" to commentsOn("sf_program", id).size, "author_id" to p.str("user_id"), "author_name" to a.str("nickname"),
            "author_avatar" to a.str("avatar"), "nickname" to a.str("nickname"), "avatar" to a.str("avatar"), "is_following" to following,
        ).also {
            it.add("creator", a.deepCopy().put("is_following" to following))
            it.add("participants", arr(participantsOf(p)))
        }
    }

    fun commentView(c: JsonObject, viewer: String?): JsonObject {
        val id = c.str("comment_id")
        val replies = comments.where { it.str("parent_comment_id") == id }
        return c.deepCopy().put(
            "id" to id, "like_count" to likes.count("clike:$id"), "likeCount" to likes.count("clike:$id"),
            "is_liked" to likes.has("clike:$id", viewer), "liked" to likes.has("clike:$id", viewer), "reply_count" to replies.size,
        ).also { it.add("replies", arr(replies.take(3).map { r -> commentView(r, viewer) })) }
    }

    /** A like/comment notification's data about its target post (its text, author and images), from which the app opens it. */
    private fun targetOf(id: String): JsonObject {
        val p = findAny(id) ?: return obj()
        return obj("content" to p.str("content"), "video_url" to p.str("video_url"), "created_at" to p.str("created_at"))
            .also { it.add("author", s.accounts.brief(p.str("user_id"))); it.add("images", s.json(p.strings("images"))) }
    }

    /** Creates a comment on [type]/[id] by the signed-in user. */
    fun addComment(q: Req, type: String, id: String, text: String, parent: String?): JsonObject {
        val uid = q.uid()
        if (text.isBlank()) throw Halt(400, 400, "评论内容不能为空")
        if (id.isBlank()) throw Halt(400, 400, "content_id required")
        val parentId = parent?.takeIf { it.isNotBlank() }
        if (parentId != null) comments.must(parentId)
        val kind = kindOf(type, id)
        val u = s.accounts.brief(uid)
        val c = comments.put(obj("comment_id" to s.newId("cm"), "content_type" to kind, "content_id" to id, "content" to text,
            "parent_comment_id" to parentId, "user_id" to uid, "user_name" to u.str("nickname"), "nickname" to u.str("nickname"),
            "user_avatar" to u.str("avatar"), "status" to "published", "created_at" to s.now()).also { it.add("images", s.json(q.body.strings("images"))) })
        val owner = parentId?.let { comments[it]?.str("user_id") } ?: ownerOf(kind, id)
        if (owner != uid) s.im.notify(owner, "comment_received", "新的评论", text, kind, id,
            targetOf(id).put("comment_id" to c.str("comment_id"), "commenter_name" to u.str("nickname"), "commenter_avatar" to u.str("avatar")))
        return commentView(c, uid).put("comment_id" to c.str("comment_id"))
    }

    /** Sets the like of the signed-in user on [type]/[id]; returns {liked, like_count}. */
    fun setLike(q: Req, type: String, id: String, on: Boolean): JsonObject {
        val uid = q.uid()
        if (id.isBlank()) throw Halt(400, 400, "content_id required")
        val kind = kindOf(type, id)
        val key = "like:$kind:$id"
        val before = likes.has(key, uid)
        val n = likes.mark(key, uid, on)
        if (on && !before) ownerOf(kind, id)?.takeIf { it != uid }?.let {
            s.im.notify(it, "like_received", "新的点赞", "${s.accounts.brief(uid).str("nickname")}赞了你", kind, id,
                targetOf(id).put("liker_name" to s.accounts.brief(uid).str("nickname"), "liker_avatar" to s.accounts.brief(uid).str("avatar")))
        }
        return obj("content_type" to kind, "content_id" to id, "liked" to on, "is_liked" to on, "like_count" to n, "likeCount" to n, "votes" to n, "vote_count" to n)
    }

    fun setCollect(q: Req, type: String, id: String, on: Boolean): JsonObject {
        val uid = q.uid()
        if (id.isBlank()) throw Halt(400, 400, "content_id required")
        val t = kindOf(type, id)
        collects.mark("collect:$t:$id", uid, on)
        collectRecords.where { it.str("user_id") == uid && it.str("type") == t && it.str("target_id") == id }.forEach { collectRecords.remove(it.str("id")) }
        if (on) {
            val src = findAny(id) ?: s.activity.activities[id] ?: s.activity.courses[id]
            collectRecords.put(obj("id" to s.newId("fav"), "user_id" to uid, "type" to t, "target_id" to id, "title" to (src?.any("title", "content") ?: ""),
                "description" to (src?.any("description", "content") ?: ""), "cover" to (src?.any("cover", "cover_image", "video_cover") ?: ""), "created_at" to s.now()))
        }
        val n = collects.count("collect:$t:$id")
        return obj("content_type" to t, "content_id" to id, "collected" to on, "is_collected" to on, "is_favorited" to on, "collect_count" to n, "favorite_count" to n)
    }

    /** "like" / "unlike" (also "collect"/"uncollect", "favorite"/"unfavorite") from a request body. */
    private fun action(q: Req, def: Boolean): Boolean = when (q.body.str("action").ifEmpty { q.q("action") ?: "" }.lowercase()) {
        "unlike", "cancel", "uncollect", "unfavorite", "remove", "0", "false" -> false
        "" -> def
        else -> true
    }

    private fun typeOf(q: Req) = q.body.any("content_type", "contentType", "target_type", "targetType", "type")
    private fun idOf(q: Req) = q.body.any("content_id", "contentId", "target_id", "targetId", "id")

    /**
     * Success envelope with code 0 instead of 200, for the endpoints some of whose callers accept
     * only 0 (the video comment sheet's comment post and body-less comment like); 0 is success for
     * every other caller too.
     */
    private fun zero(data: Any?): MockResponse = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(s.gson.toJson(s.success(data).apply { addProperty("code", 0) }))

    private fun newPost(q: Req, table: Table, kind: String): JsonObject {
        val uid = q.uid()
        val p = obj("id" to s.newId(kind.take(1)), "user_id" to uid, "type" to kind, "status" to "published", "view_count" to 0, "share_count" to 0,
            "created_at" to s.now(), "updated_at" to s.now()).merge(q.body, setOf("id", "user_id", "type"))
        if (p.str("content").isBlank() && p.str("title").isBlank() && p.strings("images").isEmpty() && p.str("video_url").isBlank()) throw Halt(400, 400, "内容不能为空")
        return postView(table.put(p), uid)
    }

    /** Moments hidden from [viewer] (visibility private / self). */
    private fun visible(p: JsonObject, viewer: String?): Boolean =
        p.str("visibility").lowercase() !in setOf("private", "self", "only_me") || p.str("user_id") == viewer

    private fun nearby(q: Req, items: List<JsonObject>): JsonObject {
        var lat = (q.q("lat") ?: q.q("latitude"))?.toDoubleOrNull(); var lng = (q.q("lng") ?: q.q("longitude"))?.toDoubleOrNull()
        q.q("location_id")?.let { s.accounts.locations[it] }?.let { lat = it.dbl("latitude"); lng = it.dbl("longitude") }
        return q.pageOf(items.filter { visible(it, q.userId) }.map { p ->
            val la = lat; val ln = lng
            postView(p, q.userId).put("distance" to if (la != null && ln != null && p.has("latitude")) km(la, ln, p.dbl("latitude"), p.dbl("longitude")) else 0.0)
        }.sortedBy { it.dbl("distance") })
    }

    private fun deleteOwn(q: Req, table: Table) {
        val p = table.must(q.p("id"))
        if (p.str("user_id") != q.uid()) throw Halt(403, 403, "只能删除自己的内容")
        table.remove(p.str("id"))
    }

    /** Top-level comments of [type]/[id], newest first, or by likes for sort=hot. */
    private fun commentPage(q: Req, type: String, id: String): JsonObject {
        val list = commentsOn(type, id).filter { it.str("parent_comment_id").isEmpty() }.map { commentView(it, q.userId) }
        return q.pageOf(if (q.q("sort") == "hot") list.sortedByDescending { it.int("like_count") } else list)
    }

    private fun ageDays(created: String): Double = runCatching {
        (System.currentTimeMillis() - timeFormat().parse(created)!!.time) / 86_400_000.0
    }.getOrDefault(0.0)

    private fun heat(p: JsonObject): Int = likes.count("like:topic:" + p.str("id")) + commentsOn("topic", p.str("id")).size + p.int("view_count")

    private fun programList(q: Req, items: List<JsonObject>): JsonObject {
        var list = items
        q.q("category")?.let { c -> list = list.filter { it.str("category") == c } }
        q.q("province")?.let { c -> list = list.filter { it.str("province") == c } }
        q.q("city")?.let { c -> list = list.filter { it.str("city") == c } }
        q.q("date_sort")?.let { d -> list = list.sortedBy { it.str("created_at") }.let { if (d.lowercase() == "asc") it else it.reversed() } }
        when (q.q("sort")?.lowercase()) {
            "hot", "votes", "vote", "popular" -> list = list.sortedByDescending { likes.count("like:sf_program:" + it.str("id")) }
            "random" -> list = list.shuffled(java.util.Random((q.q("seed") ?: "").hashCode().toLong()))
        }
        if (q.q("sort") == null && q.q("date_sort") == null && q.q("seed") != null) list = list.shuffled(java.util.Random(q.q("seed").hashCode().toLong()))
        return q.pageOf(list.map { programView(it, q.userId) })
    }

    private fun vote(q: Req): JsonObject {
        val id = programs.must(q.p("id")).str("id")
        val on = !likes.has("like:sf_program:$id", q.uid())
        return setLike(q, "sf_program", id, on).put("message" to if (on) "投票成功" else "已取消投票", "program_id" to id, "is_voted" to on)
    }

    fun install(r: Router) {
        // ---- moments ----
        r.post("content/moments") { q -> newPost(q, moments, "moment") }
        r.get("content/moments") { q ->
            val u = q.q("user_id") ?: q.q("userId")
            q.pageOf(moments.where { (u == null || it.str("user_id") == u) && visible(it, q.userId) }.map { postView(it, q.userId) })
        }
        r.get("content/moments/nearby") { q -> nearby(q, moments.all()) }
        r.get("content/moments/{id}") { q -> postView(moments.must(q.p("id")).also { it.put("view_count" to it.int("view_count") + 1) }, q.userId) }
        r.delete("content/moments/{id}") { q -> deleteOwn(q, moments); null }
        r.get("content/combined-following") { q ->
            val uid = q.uid()
            val followed = s.accounts.followingOf(uid).toSet()
            q.pageOf(programs.where { it.str("user_id") in followed }.map { programView(it, uid) })
        }

        // ---- topics ----
        r.post("content/topics") { q ->
            if (q.b("title").isNullOrBlank()) throw Halt(400, 400, "标题不能为空")
            newPost(q, topics, "topic")
        }
        r.get("content/topics") { q ->
            val u = q.q("uid") ?: q.q("user_id"); val tag = q.q("category_id") ?: q.q("tag_id"); val topic = q.q("topic_id")
            var list = topics.where { (u == null || it.str("user_id") == u) && (tag == null || it.str("tag_id") == tag) &&
                (topic == null || it.str("id") == topic || it.str("tag_id") == topic) }
            if (q.q("sort") == "hot") list = list.sortedByDescending { heat(it) }
            q.pageOf(list.map { postView(it, q.userId) })
        }
        r.get("content/topics/hot") { q ->
            val days = when (q.q("period")) { "day" -> 1.0; "month" -> 31.0; null -> Double.MAX_VALUE; else -> 7.0 }
            val list = topics.all().filter { ageDays(it.str("created_at")) <= days }.sortedByDescending { heat(it) }
            val reply = q.pageOf(list.map { postView(it, q.userId) })
            val offset = (q.page - 1) * q.size
            reply.getAsJsonArray("list").forEachIndexed { i, e -> e.asJsonObject.put("rank" to offset + i + 1) }
            reply
        }
        r.get("content/topics/{id}") { q ->
            val p = topics[q.p("id")] ?: moments.must(q.p("id"))
            p.put("view_count" to p.int("view_count") + 1)
            postView(p, q.userId).also {
                it.add("comments", obj().also { c -> c.add("list", arr(commentsOn("topic", q.p("id")).filter { x -> x.str("parent_comment_id").isEmpty() }.map { x -> commentView(x, q.userId) })) })
            }
        }
        r.delete("content/topics/{id}") { q -> deleteOwn(q, topics); null }
        r.post("content/share-content") { q ->
            val topic = q.body.str("topic")
            val n = q.body.strings("image_urls").size
            obj("content" to (if (topic.isNotBlank()) "今天分享「$topic」" else "今天的分享") + if (n > 0) "，配图${n}张。" else "。", "topic" to topic.ifBlank { null })
        }

        // ---- comments on anything (content/topic/{id}/comments, content/activity/{id}/comments, ...) ----
        r.get("content/{type}/{id}/comments") { q -> commentPage(q, q.p("type"), q.p("id")) }
        r.post("content/{type}/{id}/comments") { q ->
            zero(addComment(q, q.p("type"), q.p("id"), q.body.str("content"), q.body.any("parent_comment_id", "parent_id", "parentCommentId")))
        }
        r.post("content/comments") { q -> addComment(q, typeOf(q), idOf(q), q.body.str("content"), q.body.any("parent_comment_id", "parent_id", "parentCommentId")) }
        r.get("content/comments/{id}/replies") { q ->
            comments.must(q.p("id"))
            q.pageOf(comments.where { it.str("parent_comment_id") == q.p("id") }.reversed().map { commentView(it, q.userId) })
        }
        r.post("content/comments/{id}/replies") { q ->
            val parent = comments.must(q.p("id"))
            addComment(q, parent.str("content_type"), parent.str("content_id"), q.body.str("content"), q.p("id"))
        }
        r.post("content/comments/{id}/like") { q ->
            val uid = q.uid(); comments.must(q.p("id"))
            val key = "clike:" + q.p("id")
            // With {action: like|unlike} the like is set; without a body it toggles (code 0, see zero()).
            val toggle = q.bytes.isEmpty() || !q.body.has("action")
            val on = if (toggle) !likes.has(key, uid) else action(q, true)
            val n = likes.mark(key, uid, on)
            val data = obj("liked" to on, "is_liked" to on, "like_count" to n, "likeCount" to n)
            if (toggle) zero(data) else data
        }

        // ---- likes, collects ----
        r.post("content/like") { q -> setLike(q, typeOf(q), idOf(q), action(q, true)) }
        r.delete("content/like/{id}") { q -> setLike(q, q.q("content_type") ?: typeOf(q), q.p("id"), false) }
        r.post("content/collect") { q -> setCollect(q, typeOf(q), idOf(q), action(q, true)) }
        r.post("content/collect/{id}") { q -> setCollect(q, q.q("content_type") ?: typeOf(q), q.p("id"), action(q, true)) }
        r.delete("content/collect/{id}") { q -> setCollect(q, q.q("content_type") ?: typeOf(q), q.p("id"), false) }

        // ---- spring gala programs ----
        r.get("content/spring-festival/categories") { _ -> obj().also { it.add("list", arr(categories)) } }
        r.post("content/spring-festival/programs") { q ->
            val uid = q.uid()
            if (q.b("title").isNullOrBlank() || q.b("video_url").isNullOrBlank()) throw Halt(400, 400, "节目信息不完整")
            val p = programs.put(obj("id" to s.newId("sp"), "user_id" to uid, "status" to "published", "view_count" to 0, "share_count" to 0,
                "invite_code" to s.newId("IC"), "type" to "sf_program", "created_at" to s.now(), "updated_at" to s.now()).merge(q.body, setOf("id", "user_id")))
            s.aiVoice.cardForProgram(uid, p)
            programView(p, uid)
        }
        r.get("content/spring-festival/programs") { q -> programList(q, programs.where { it.str("status") == "published" }) }
        r.get("content/spring-festival/programs/my") { q -> val uid = q.uid(); programList(q, programs.where { it.str("user_id") == uid }) }
        r.get("content/spring-festival/programs/my-created") { q -> val uid = q.uid(); programList(q, programs.where { it.str("user_id") == uid }) }
        r.get("content/spring-festival/programs/my-joined") { q ->
            val uid = q.uid()
            programList(q, programs.where { it.str("user_id") != uid && likes.has("like:sf_program:" + it.str("id"), uid) })
        }
        r.get("content/spring-festival/programs/{id}") { q -> programView(programs.must(q.p("id")).also { it.put("view_count" to it.int("view_count") + 1) }, q.userId) }
        r.get("content/spring-festival/programs/{id}/participants") { q ->
            val list = participantsOf(programs.must(q.p("id")))
            q.pageOf(list)
        }
        r.post("content/spring-festival/programs/{id}/vote") { q -> vote(q) }
        r.post("content/spring-festival/programs/{id}/favorite") { q -> programs.must(q.p("id")); setCollect(q, "sf_program", q.p("id"), true) }
        r.delete("content/spring-festival/programs/{id}/favorite") { q -> programs.must(q.p("id")); setCollect(q, "sf_program", q.p("id"), false) }
        r.post("content/spring-festival/programs/{id}/interaction") { q ->
            val id = programs.must(q.p("id")).str("id")
            when (val a = q.q("action") ?: q.body.str("action")) {
                "like", "unlike" -> setLike(q, "sf_program", id, a == "like")
                "favorite", "unfavorite" -> setCollect(q, "sf_program", id, a == "favorite")
                else -> throw Halt(400, 400, "unknown action: $a")
            }
            obj("is_liked" to likes.has("like:sf_program:$id", q.userId), "vote_count" to likes.count("like:sf_program:$id"),
                "is_favorited" to collects.has("collect:sf_program:$id", q.userId))
        }

        // ---- square ----
        r.get("content/square") { q ->
            // Search: feedType "keyword|types" (types: co course, ar moment, vi video, to topic, ac
            // activity) lists the items of those types whose title or text contains the keyword;
            // a channel's "null-content|types" lists all items of those types.
            q.q("feedType")?.takeIf { it.contains('|') }?.let { ft ->
                val key = ft.substringBefore('|').trim()
                val types = ft.substringAfter('|').split(',').map { it.trim() }.toSet()
                fun hit(o: JsonObject) = key == "null-content" || key.isNotEmpty() && listOf("title", "content", "description").any { o.str(it).contains(key, ignoreCase = true) }
                val found = buildList {
                    if ("ac" in types) addAll(s.activity.activities.where { it.str("status") == "published" && hit(it) }.map { s.activity.view(it, q.userId).put("type" to "activity") })
                    if ("vi" in types) addAll(programs.where { it.str("status") == "published" && hit(it) }.map { programView(it, q.userId).put("type" to "video") })
                    if ("co" in types) addAll(s.activity.courses.where { hit(it) }.map { s.activity.courseView(it, q.userId).put("type" to "course") })
                    if ("ar" in types) addAll(moments.where { hit(it) }.map { postView(it, q.userId).put("type" to "article") })
                    if ("to" in types) addAll(topics.where { hit(it) }.map { postView(it, q.userId).put("type" to "topic") })
                }
                return@get q.pageOf(found)
            }
            val list = (moments.all() + topics.all()).filter { visible(it, q.userId) }.sortedByDescending { it.str("created_at") }.map { postView(it, q.userId) }
            q.pageOf(list).also {
                it.add("activities", arr(s.activity.activities.where { a -> a.str("status") == "published" }.take(q.size).map { a -> s.activity.view(a, q.userId) }))
                it.add("topics", arr(topics.all().take(q.size).map { t -> postView(t, q.userId) }))
                it.add("videos", arr(programs.all().take(q.size).map { p -> programView(p, q.userId) }))
                it.add("courses", arr(s.activity.courses.all().take(q.size).map { c -> s.activity.courseView(c, q.userId) }))
                it.add("articles", arr(emptyList()))
            }
        }
    }
}
