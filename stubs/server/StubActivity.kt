// Stand-in for the backend (not the real server): activity area of the in-memory StubServer.
// content/activities (publish, edit, list, nearby, mine, register/cancel, paid enroll, participants,
// photos, reviews, AI draft), interest courses (catalogue, detail, reviews, purchase, my courses),
// interest tags (and the home picker's /兴趣.json), friend recommendations, ads, review preset tags, clubs and channels.
// Courses, categories, tags, two clubs and the system channels are a small catalogue made at start (the
// backend has no endpoint that creates them); everything else comes from requests.
package com.fenvovel.mryq.stubserver

import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.MonthDay
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

internal class StubActivity(private val s: StubServer) {
    val activities = Table("activity_id")
    val registrations = Marks() // "act:<id>" -> user ids
    val photos = Table("id")
    val reviews = Table("review_id")
    val courses = Table("course_id")
    val purchases = Marks() // "course:<id>" -> buyers
    val clubs = Table("id")
    val clubMembers = Marks()
    val announcements = Table("id")
    val channels = Table("id")
    private val myChannels = java.util.concurrent.ConcurrentHashMap<String, MutableList<String>>()
    val tags = mutableListOf<JsonObject>()
    val categories = mutableListOf<JsonObject>()

    /**
     * The tags, categories, courses, two clubs with no owner (and so no members) and three system
     * channels are made here at start, with fixed ids and dates. They live only in memory, so
     * every start resets them.
     */
    init {
        listOf("书法", "合唱", "太极", "摄影", "旅游", "舞蹈").forEachIndexed { i, n ->
            tags += obj("id" to "t${i + 1}", "name" to n, "code" to "tag${i + 1}", "category" to "interest", "icon" to "", "level" to 1,
                "parent_id" to "", "sort_order" to i, "status" to "active", "created_at" to "2024-01-01 00:00:00")
        }
        listOf("健康养生" to "health", "书画" to "art", "音乐" to "music").forEachIndexed { i, (n, c) ->
            categories += obj("id" to "cc${i + 1}", "name" to n, "code" to c, "sort_order" to i)
        }
        listOf(Triple("毛笔字入门", "art", 0.0), Triple("合唱发声练习", "music", 0.0), Triple("八段锦精讲", "health", 99.0)).forEach { (t, c, price) ->
            val id = "c" + (courses.all().size + 1)
            courses.put(obj(
                "course_id" to id, "id" to id, "title" to t, "category" to c, "cover" to "", "cover_image" to "", "description" to "$t（${if (price > 0) "付费" else "免费"}课程）",
                "instructor_id" to "", "instructor_name" to "老师", "instructor_avatar" to "", "price" to price,
                "price_type" to if (price > 0) "paid" else "free", "is_free" to (price <= 0), "rating" to 0.0, "source" to "platform",
                "status" to "published", "type" to "video", "created_at" to "2024-01-01 00:00:00", "updated_at" to "2024-01-01 00:00:00",
                "difficulty" to "入门", "duration" to "30分钟",
            ).also {
                it.add("chapters", arr((1..3).map { n -> obj("id" to "$id-ch$n", "chapter_id" to "$id-ch$n", "title" to "第${n}讲", "video_url" to "", "duration" to 600, "sort_order" to n, "is_free" to (n == 1 || price <= 0)) }))
            })
        }
        listOf("太极晨练会" to "每天清晨公园太极", "银发合唱团" to "每周两次合唱排练").forEach { (n, d) -> newClub("", n, d) }
        listOf("推荐" to "recommend", "同城" to "local", "兴趣" to "interest").forEachIndexed { i, (n, c) ->
            channels.put(obj("id" to "ch${i + 1}", "name" to n, "code" to c, "icon" to "", "color" to "", "sort_order" to i, "scope" to "system",
                "owner_user_id" to "", "is_selectable" to true, "is_forced" to (i == 0), "status" to "active"))
        }
    }

    /** A club with its owner as the first member; the backend has no endpoint that creates clubs. */
    fun newClub(ownerId: String, name: String, description: String, category: String = "兴趣"): JsonObject {
        val c = clubs.put(obj("id" to s.newId("club"), "name" to name, "description" to description, "cover_image" to "", "category" to category,
            "status" to "active", "member_count" to 0, "owner_id" to ownerId, "created_at" to s.now(), "updated_at" to s.now()))
        if (ownerId.isNotEmpty()) clubMembers.mark("club:" + c.str("id"), ownerId, true)
        return c
    }

    fun activitiesBy(userId: String): List<JsonObject> = activities.where { it.str("organizer_id") == userId && it.str("status") != "deleted" }

    fun registerUser(activityId: String, userId: String) {
        val a = activities[activityId] ?: return
        registrations.mark("act:$activityId", userId, true)
        a.str("group_id").takeIf { it.isNotEmpty() }?.let { s.im.join(it, userId) }
        s.im.notify(a.str("organizer_id"), "activity_registered", "新的报名", "${s.accounts.brief(userId).str("nickname")}报名了「${a.str("title")}」",
            "activity", activityId, obj("user_id" to userId))
        s.aiVoice.cardForRegistration(userId, a)
    }

    /** The activity as [viewer] sees it (counts, flags, registered users). */
    fun view(a: JsonObject, viewer: String?): JsonObject {
        val id = a.str("activity_id")
        val regs = registrations.set("act:$id").toList()
        val org = s.accounts.user(a.str("organizer_id"))
        val likes = s.content.likes.count("like:activity:$id")
        val comments = s.content.commentsOn("activity", id).size
        val collects = s.content.collects.count("collect:activity:$id")
        val ended = a.str("registration_deadline").let { it.isNotEmpty() && it < s.now() }
        val full = a.int("max_participants") in 1..regs.size
        val registered = viewer != null && viewer in regs
        val organizer = viewer == a.str("organizer_id")
        return a.deepCopy().put(
            "id" to id, "current_participants" to regs.size, "participant_count" to regs.size,
            "organizer_name" to (org?.str("nickname") ?: ""), "organizer_nickname" to (org?.str("nickname") ?: ""),
            "organizer_avatar" to (org?.str("avatar") ?: ""), "organizer_gender" to (org?.str("gender") ?: ""),
            "organizer_city" to (org?.str("city") ?: ""), "organizer_age" to (org?.int("age") ?: 0),
            "organizer_activity_count" to activitiesBy(a.str("organizer_id")).size,
            "is_registered" to registered, "is_organizer" to organizer, "is_registration_ended" to (ended || full),
            "can_enroll" to (!registered && !organizer && !ended && !full && a.str("status") == "published"),
            "can_cancel" to organizer, "can_unregister" to registered, "can_checkin" to registered, "can_review" to registered,
            "show_group_button" to (registered || organizer), "is_following_publisher" to s.accounts.follows.has("follow:" + a.str("organizer_id"), viewer),
            "is_liked" to s.content.likes.has("like:activity:$id", viewer), "is_favorited" to s.content.collects.has("collect:activity:$id", viewer),
            "like_count" to likes, "comment_count" to comments, "collect_count" to collects, *reviewStats("activity", id),
            "display_status" to a.str("status"), "display_status_label" to when (a.str("status")) { "published" -> "报名中"; "cancelled" -> "已取消"; "unpublished" -> "已下架"; else -> a.str("status") },
        ).also {
            it.add("stats", obj("participant_count" to regs.size, "share_count" to 0, "view_count" to a.int("view_count"),
                "like_count" to likes, "comment_count" to comments, "collect_count" to collects))
            it.add("location", obj("name" to a.str("location_name"), "address" to a.str("location_address"),
                "latitude" to a.dbl("location_latitude"), "longitude" to a.dbl("location_longitude"), "province" to ""))
            it.add("registered_users", arr(regs.map { u -> participant(u) }))
            it.add("album_photos", s.json(photos.where { p -> p.str("activity_id") == id }.map { p -> p.str("url") }))
        }
    }

    private fun participant(uid: String): JsonObject {
        val u = s.accounts.user(uid)
        return obj("user_id" to uid, "nickname" to (u?.str("nickname") ?: ""), "avatar" to (u?.str("avatar") ?: ""),
            "age" to (u?.int("age") ?: 0), "city" to (u?.str("city") ?: ""), "province" to (u?.str("province") ?: ""),
            "is_check_in" to false, "check_in_at" to "")
    }

    private fun listReply(q: Req, items: List<JsonObject>): JsonObject = q.pageOf(items.map { view(it, q.userId) })

    fun courseView(c: JsonObject, viewer: String?): JsonObject {
        val id = c.str("course_id")
        val buyers = purchases.set("course:$id")
        val reviewsOf = reviews.where { it.str("target_type") == "course" && it.str("target_id") == id }
        return c.deepCopy().put(
            "student_count" to buyers.size, "is_purchased" to (viewer != null && viewer in buyers),
            "is_liked" to s.content.likes.has("like:course:$id", viewer), "is_favorited" to s.content.collects.has("collect:course:$id", viewer),
            "like_count" to s.content.likes.count("like:course:$id"), "collect_count" to s.content.collects.count("collect:course:$id"),
            "favorite_count" to s.content.collects.count("collect:course:$id"), "comment_count" to s.content.commentsOn("course", id).size,
            *reviewStats("course", id),
            "latest_review_id" to reviewsOf.firstOrNull()?.str("review_id"), "latest_review_content" to reviewsOf.firstOrNull()?.str("content"),
        ).also { it.add("enrolled_users", arr(buyers.map { u -> s.accounts.brief(u).put("name" to s.accounts.brief(u).str("nickname")) })) }
    }

    /** review_count and review_avg_score of [type]/[id], from its stored reviews. */
    private fun reviewStats(type: String, id: String): Array<Pair<String, Any?>> {
        val list = reviews.where { it.str("target_type") == type && it.str("target_id") == id }
        return arrayOf("review_count" to list.size, "review_avg_score" to if (list.isEmpty()) "0" else "%.1f".format(Locale.US, list.map { it.dbl("overall_score") }.average()))
    }

    private fun ownActivity(q: Req): JsonObject {
        val a = activities.must(q.p("id"))
        if (a.str("organizer_id") != q.uid()) throw Halt(403, 403, "只有发起人可以操作")
        return a
    }

    private fun reviewReply(q: Req, type: String, id: String): JsonObject {
        val list = reviews.where { it.str("target_type") == type && it.str("target_id") == id }.map { r ->
            r.deepCopy().also { it.add("replies", arr(s.content.commentsOn("review", r.str("review_id")).map { c -> s.content.commentView(c, q.userId) })) }
                .put("reply_count" to s.content.commentsOn("review", r.str("review_id")).size)
        }
        return q.pageOf(list).also {
            fun avg(key: String) = if (list.isEmpty()) null else list.map { r -> r.dbl(key) }.average()
            it.add("summary", obj("total" to list.size, "avg_overall" to avg("overall_score"), "avg_mood" to avg("mood_score"), "avg_fun" to avg("fun_score"),
                "avg_value" to avg("value_score")).also { sm -> sm.add("tag_frequency", s.json(list.flatMap { r -> r.strings("tags") }.groupingBy { t -> t }.eachCount())) })
        }
    }

    private fun addReview(q: Req, type: String, id: String): JsonObject {
        val uid = q.uid()
        val u = s.accounts.brief(uid)
        val b = q.body
        val overall = (b.dbl("mood_score") + b.dbl("fun_score") + b.dbl("value_score")) / 3.0
        val anon = b.bool("anonymous")
        return reviews.put(obj("review_id" to s.newId("rv"), "activity_id" to if (type == "activity") id else null, "target_type" to type, "target_id" to id,
            "user_id" to uid, "user_name" to if (anon) "匿名用户" else u.str("nickname"), "nickname" to if (anon) "匿名用户" else u.str("nickname"),
            "user_avatar" to if (anon) "" else u.str("avatar"), "overall_score" to overall, "status" to "published",
            "created_at" to s.now(), "updated_at" to s.now()).merge(b))
    }

    /**
     * The day and clock time that [des] names, as the form's picker writes it ("yyyy-MM-dd HH:mm:ss", China time):
     * "12月28日" is the next 28 December, 明天/后天 tomorrow and the day after, 周六 the coming Saturday, and a clock
     * ("下午3点", "9:30") is set on that day (or on its next coming, alone). "" when nothing is found.
     */
    private fun draftTime(des: String): String {
        val now = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))
        val today = now.toLocalDate()
        val date = Regex("(\\d{1,2})月(\\d{1,2})[日号]").find(des)
        val week = Regex("周([一二三四五六日天])").find(des)
        val clock = Regex("(上午|早上|中午|下午|晚上)?(\\d{1,2})[点:：](\\d{1,2})?").find(des)
        // Only 下午 and 晚上 shift the hour, and only below 12. So 下午3点 gives 15, 下午12点 stays 12, and
        // 上午, 早上 or 中午 never change the hour.
        val hour = clock?.groupValues?.get(2)?.toInt()?.let { if (clock.groupValues[1] in setOf("下午", "晚上") && it < 12) it + 12 else it } ?: 0
        val at = LocalTime.of(hour.coerceIn(0, 23), (clock?.groupValues?.get(3)?.toIntOrNull() ?: 0).coerceIn(0, 59))
        // A month and day that has already passed this year moves to next year: 12月1日 read on 2
        // December gives 1 December of the next year. An impossible date such as 2月30日 makes
        // MonthDay.of throw, so runCatching gives null and the whole result is "".
        val day = when {
            date != null -> runCatching { MonthDay.of(date.groupValues[1].toInt(), date.groupValues[2].toInt()) }.getOrNull()
                ?.atYear(today.year)?.let { if (it < today) it.plusYears(1) else it } ?: return ""
            "明天" in des -> today.plusDays(1)
            "后天" in des -> today.plusDays(2)
            // 日 is at index 6 and 天 at index 7, which is capped to 6, so both give Sunday.
            // nextOrSame keeps today when today is already that weekday.
            week != null -> today.with(TemporalAdjusters.nextOrSame(DayOfWeek.of("一二三四五六日天".indexOf(week.groupValues[1]).coerceAtMost(6) + 1)))
            // A clock time with no day means today if that time has not yet passed in China time,
            // and tomorrow otherwise.
            clock != null -> if (today.atTime(at) < now) today.plusDays(1) else today
            else -> return ""
        }
        return day.atTime(at).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }

    fun install(r: Router) {
        r.get("content/activities") { q ->
            val type = q.q("type"); val status = q.q("status"); val tag = q.q("tag_id"); val cat = q.q("channel_code"); val org = q.q("organizer_id")
            var list = activities.where { a ->
                (org == null || a.str("organizer_id") == org) && (status == null || a.str("status") == status) && (status != null || a.str("status") == "published") &&
                    (type == null || a.str("type") == type) && (tag == null || a.str("tag_id") == tag) && (cat == null || cat == "recommend" || a.str("category") == cat)
            }
            if (q.q("sort") == "hot") list = list.sortedByDescending { registrations.count("act:" + it.str("activity_id")) }
            listReply(q, list)
        }
        r.post("content/activities") { q ->
            val uid = q.uid()
            if (q.b("title").isNullOrBlank()) throw Halt(400, 400, "title required")
            val a = obj("activity_id" to s.newId("a"), "organizer_id" to uid, "status" to "published", "type" to "offline",
                "fee" to 0.0, "max_participants" to 0, "registration_deadline" to "", "start_time" to "", "end_time" to "",
                "description" to "", "view_count" to 0, "created_at" to s.now(), "updated_at" to s.now()).merge(q.body)
            val g = s.im.createGroup(a.str("title"), uid, a.str("cover"), a.str("activity_id"), a.dbl("location_latitude"), a.dbl("location_longitude"))
            a.put("group_id" to g.str("group_id"))
            activities.put(a)
            obj("activity_id" to a.str("activity_id"), "id" to a.str("activity_id"), "group_id" to g.str("group_id"), "status" to "published")
        }
        r.get("content/activities/my") { q ->
            val uid = q.q("user_id") ?: q.uid()
            val mine = activities.where { it.str("organizer_id") == uid && it.str("status") != "deleted" || registrations.has("act:" + it.str("activity_id"), uid) }
            val now = s.now()
            val list = when (q.q("filter")) {
                "joined", "registered" -> activities.where { registrations.has("act:" + it.str("activity_id"), uid) }
                "created", "published" -> activitiesBy(uid)
                // On the activity's times ("yyyy-MM-dd HH:mm:ss", or with a T), China time as now().
                "not_started" -> mine.filter { it.str("start_time").replace('T', ' ') > now }
                "ended" -> mine.filter { it.str("end_time").replace('T', ' ').let { e -> e.isNotEmpty() && e < now } }
                else -> mine
            }
            listReply(q, list)
        }
        r.get("content/nearby-activities") { q ->
            val lat = q.q("lat")?.toDoubleOrNull(); val lng = q.q("lng")?.toDoubleOrNull()
            val radius = q.q("radius")?.toDoubleOrNull()
            val list = activities.where { it.str("status") == "published" }.map { a ->
                val d = if (lat != null && lng != null) km(lat, lng, a.dbl("location_latitude"), a.dbl("location_longitude")) else 0.0
                view(a, q.userId).put("distance" to d, "type" to "activity")
            }.filter { radius == null || it.dbl("distance") <= radius }.sortedBy { it.dbl("distance") }
            q.pageOf(list)
        }
        r.post("content/activities/ai-draft") { q ->
            val des = q.body.str("des").trim()
            if (des.isEmpty()) throw Halt(400, 400, "des required")
            val time = draftTime(des)
            val place = Regex("在([^，,。\\s]{2,12})").find(des)?.groupValues?.get(1) ?: ""
            val title = des.split('，', ',', '。', ' ').firstOrNull { it.isNotBlank() }?.take(16) ?: des.take(16)
            obj("require_id" to (q.b("require_id") ?: s.newId("req"))).also {
                it.add("draft", obj("title" to title, "description" to des, "start_time" to time, "location_name" to place, "fee" to 0.0,
                    "max_participants" to 0, "category" to (tags.firstOrNull { t -> des.contains(t.str("name")) }?.str("code") ?: "")))
            }
        }
        r.get("content/activities/{id}") { q ->
            val a = activities.must(q.p("id"))
            if (a.str("status") == "deleted") throw Halt(404, 404, "活动不存在")
            // Every GET counts as a view, including the organizer's own views and repeated ones.
            a.put("view_count" to a.int("view_count") + 1)
            view(a, q.userId)
        }
        r.put("content/activities/{id}") { q -> ownActivity(q).merge(q.body, setOf("activity_id", "organizer_id", "group_id")).put("updated_at" to s.now()); obj("activity_id" to q.p("id")) }
        r.post("content/activities/{id}/unpublish") { q -> ownActivity(q).put("status" to "unpublished"); obj("status" to "unpublished") }
        r.delete("content/activities/{id}") { q -> ownActivity(q).put("status" to "deleted"); null }
        r.post("content/activities/{id}/cancel") { q ->
            val a = ownActivity(q)
            a.put("status" to "cancelled")
            a.str("group_id").takeIf { it.isNotEmpty() }?.let { s.im.dismiss(it) }
            obj("status" to "cancelled")
        }
        r.get("content/activities/{id}/participation") { q ->
            val a = activities.must(q.p("id"))
            obj("activity_id" to q.p("id"), "is_registered" to registrations.has("act:" + q.p("id"), q.userId), "is_organizer" to (q.userId == a.str("organizer_id")))
        }
        r.post("content/activities/{id}/register") { q ->
            val uid = q.uid()
            val a = view(activities.must(q.p("id")), uid)
            if (a.dbl("fee") > 0) throw Halt(400, 400, "该活动需要支付报名费")
            if (!a.bool("can_enroll")) throw Halt(400, 400, if (a.bool("is_registered")) "已报名" else "无法报名")
            registerUser(q.p("id"), uid)
            obj("activity_id" to q.p("id"), "is_registered" to true, "group_id" to a.str("group_id"))
        }
        r.post("content/activities/{id}/enroll") { q ->
            val uid = q.uid()
            val a = view(activities.must(q.p("id")), uid)
            if (!a.bool("can_enroll")) throw Halt(400, 400, if (a.bool("is_registered")) "已报名" else "无法报名")
            if (a.dbl("fee") <= 0) {
                registerUser(q.p("id"), uid)
                return@post obj("activity_id" to q.p("id"), "is_registered" to true, "status" to "paid")
            }
            // For a paid activity this route only creates an order through the mall and does not
            // register the user.
            s.mall.newOrder(uid, "activity", q.p("id"), a.str("title"), a.str("cover"), a.dbl("fee"), 1, q.body.any("pay_method", "payment_method").ifEmpty { "alipay" })
        }
        r.delete("content/activities/{id}/register") { q ->
            val uid = q.uid()
            if (!registrations.has("act:" + q.p("id"), uid)) throw Halt(400, 400, "未报名")
            registrations.mark("act:" + q.p("id"), uid, false)
            activities[q.p("id")]?.str("group_id")?.takeIf { it.isNotEmpty() }?.let { s.im.leave(it, uid) }
            obj("is_registered" to false)
        }
        r.get("content/activities/{id}/participants") { q ->
            activities.must(q.p("id"))
            q.pageOf(registrations.set("act:" + q.p("id")).map { participant(it) })
        }
        r.post("content/activities/{id}/photos") { q ->
            val uid = q.uid()
            activities.must(q.p("id"))
            val urls = q.body.strings("images") + q.body.strings("urls") + listOfNotNull(q.b("url"), q.b("image_url"))
            urls.forEach { u -> photos.put(obj("id" to s.newId("ph"), "activity_id" to q.p("id"), "user_id" to uid, "url" to u, "image_url" to u, "created_at" to s.now())) }
            obj("count" to urls.size)
        }
        r.get("content/activities/{id}/photos") { q ->
            val list = photos.where { it.str("activity_id") == q.p("id") }
            obj("total" to list.size).also { it.add("list", arr(list)) }
        }
        r.put("content/activities/{id}/updateimages") { q ->
            val a = ownActivity(q)
            a.add("images", s.json(q.body.strings("images")))
            obj("images" to q.body.strings("images").size)
        }
        r.get("content/activities/{id}/reviews") { q -> reviewReply(q, "activity", q.p("id")) }
        r.post("content/activities/{id}/reviews") { q ->
            if (!registrations.has("act:" + q.p("id"), q.uid()) && activities.must(q.p("id")).str("organizer_id") != q.uid()) throw Halt(400, 400, "参加活动后才能评价")
            addReview(q, "activity", q.p("id"))
        }
        r.get("reviews/{id}/replies") { q -> q.pageOf(s.content.commentsOn("review", q.p("id")).map { s.content.commentView(it, q.userId) }) }
        r.get("reviews/preset-tags") { q ->
            val names = if (q.q("target_type") == "course") listOf("讲得清楚", "很实用", "节奏合适") else listOf("组织有序", "氛围好", "交到朋友", "物有所值")
            obj().also { it.add("list", arr(names.mapIndexed { i, n -> obj("id" to "pt${i + 1}", "name" to n, "tag" to n) })) }
        }

        // ---- courses ----
        r.get("interest/courses") { q ->
            val cat = q.q("category")
            // The app filters by the category name it got from interest/course-categories; the code works too.
            val code = categories.firstOrNull { it.str("name") == cat }?.str("code") ?: cat
            val list = courses.where { cat == null || it.str("category") == code }.map { courseView(it, q.userId) }
            q.pageOf(list).also { it.add("courses", it.get("list")) }
        }
        r.get("interest/courses/hot") { q ->
            val list = courses.all().sortedByDescending { purchases.count("course:" + it.str("course_id")) }.map { courseView(it, q.userId) }
            obj("limit" to list.size).also { it.add("list", arr(list)) }
        }
        r.get("interest/courses/recommended") { q ->
            q.pageOf(courses.all().filterNot { purchases.has("course:" + it.str("course_id"), q.userId) }.map { courseView(it, q.userId) })
        }
        r.get("interest/course-categories") { _ -> obj().also { it.add("list", arr(categories)) } }
        r.get("interest/courses/{id}") { q -> courseView(courses.must(q.p("id")), q.userId) }
        r.get("interest/courses/{id}/reviews") { q -> reviewReply(q, "course", q.p("id")) }
        r.post("interest/courses/{id}/reviews") { q -> addReview(q, "course", courses.must(q.p("id")).str("course_id")) }
        r.post("interest/courses/{id}/purchase") { q ->
            val uid = q.uid()
            val c = courses.must(q.p("id"))
            if (purchases.has("course:" + q.p("id"), uid)) throw Halt(400, 400, "已购买")
            if (c.dbl("price") <= 0) {
                purchases.mark("course:" + q.p("id"), uid, true)
                return@post obj("course_id" to q.p("id"), "is_purchased" to true, "status" to "enrolled_free")
            }
            s.mall.newOrder(uid, "course", q.p("id"), c.str("title"), c.str("cover"), c.dbl("price"), 1, q.body.any("pay_method", "payment_method").ifEmpty { "alipay" })
        }
        r.get("user/courses") { q ->
            val uid = q.uid()
            val list = courses.where { purchases.has("course:" + it.str("course_id"), uid) || (q.q("filter") == "favorite" && s.content.collects.has("collect:course:" + it.str("course_id"), uid)) }
            q.pageOf(list.map { courseView(it, uid) })
        }

        // ---- tags, recommendations, ads ----
        r.get("interest/tags") { q ->
            if (q.q("tag_type") == "activity_category") tags.map { obj("id" to it.str("id"), "name" to it.str("name"), "code" to it.str("code"), "sort_order" to it.int("sort_order")) }
            else tags.filter { q.q("category") == null || it.str("category") == q.q("category") }
        }
        // The home interest picker's tag file on the origin (/兴趣.json): the interest tags' names as a plain JSON array.
        r.add("GET", java.net.URLEncoder.encode("兴趣.json", "UTF-8")) { _ ->
            Raw(s.gson.toJson(tags.map { it.str("name") }).toByteArray(), "application/json; charset=utf-8")
        }
        r.get("interest/friend-recommend") { q ->
            val uid = q.userId
            val mine = s.accounts.user(uid)?.strings("interest").orEmpty().toSet()
            val list = s.accounts.users.all().filter { it.str("user_id") != uid && !s.accounts.follows.has("follow:" + it.str("user_id"), uid) }.map { u ->
                val match = u.strings("interest").count { it in mine }
                obj("user_id" to u.str("user_id"), "nickname" to u.str("nickname"), "avatar" to u.str("avatar"), "age" to u.int("age"),
                    "city" to u.str("city"), "match_count" to match, "type" to if (match > 0) "interest" else "new")
            }.sortedByDescending { it.int("match_count") }
            q.pageOf(list)
        }
        // The reply is fixed: there are never any ads.
        r.get("ads") { _ -> emptyList<JsonObject>() }

        // ---- clubs ----
        r.get("clubs") { q ->
            val kw = q.q("keyword"); val cat = q.q("category")
            q.pageOf(clubs.where { c -> (kw == null || c.str("name").contains(kw)) && (cat == null || c.str("category") == cat) }.map { clubView(it, q.userId) })
        }
        r.get("clubs/my") { q ->
            val uid = q.uid()
            obj().also {
                it.add("owned", arr(clubs.where { c -> c.str("owner_id") == uid }.map { c -> clubView(c, uid) }))
                it.add("joined", arr(clubs.where { c -> c.str("owner_id") != uid && clubMembers.has("club:" + c.str("id"), uid) }.map { c -> clubView(c, uid) }))
            }
        }
        r.get("clubs/{id}") { q ->
            val c = clubView(clubs.must(q.p("id")), q.userId)
            obj("count" to c.int("member_count")).also { it.add("club", c) }
        }
        r.put("clubs/{id}") { q -> ownClub(q).merge(q.body, setOf("id", "owner_id")).put("updated_at" to s.now()); null }
        r.get("clubs/{id}/announcements") { q -> announcements.where { it.str("club_id") == q.p("id") } }
        r.post("clubs/{id}/announcements") { q ->
            ownClub(q)
            announcements.put(obj("id" to s.newId("an"), "club_id" to q.p("id"), "title" to q.body.str("title"), "content" to q.body.str("content"), "created_at" to s.now()))
        }
        r.get("clubs/{id}/members") { q ->
            val c = clubs.must(q.p("id"))
            q.pageOf(clubMembers.set("club:" + c.str("id")).map { uid ->
                val u = s.accounts.user(uid)
                obj("id" to uid, "user_id" to uid, "club_id" to c.str("id"), "nickname" to (u?.str("nickname") ?: ""), "avatar" to (u?.str("avatar") ?: ""),
                    "bio" to (u?.str("bio") ?: ""), "role" to if (uid == c.str("owner_id")) "owner" else "member", "status" to "active", "joined_at" to "")
            })
        }
        r.post("clubs/{id}/join") { q -> clubs.must(q.p("id")); clubMembers.mark("club:" + q.p("id"), q.uid(), true); obj("is_join" to true) }
        r.post("clubs/{id}/leave") { q ->
            if (clubs.must(q.p("id")).str("owner_id") == q.uid()) throw Halt(400, 400, "创建者不能退出")
            clubMembers.mark("club:" + q.p("id"), q.uid(), false); obj("is_join" to false)
        }
        r.delete("clubs/{id}/members/{userId}") { q -> ownClub(q); clubMembers.mark("club:" + q.p("id"), q.p("userId"), false); null }

        // ---- channels ----
        r.get("channels") { q ->
            val uid = q.userId
            val ids = if (uid == null) channels.where { it.str("scope") == "system" }.map { it.str("id") } else myList(uid)
            val list = ids.mapNotNull { channels[it] }.mapIndexed { i, c -> c.deepCopy().put("in_my_list" to true, "sort_order" to i) }
            obj("total" to list.size).also { it.add("list", arr(list)) }
        }
        r.get("channels/pool") { q ->
            val mine = q.userId?.let { myList(it) }.orEmpty()
            val list = channels.where { it.str("scope") == "system" || it.str("owner_user_id") == q.userId }.map { it.deepCopy().put("in_my_list" to (it.str("id") in mine)) }
            obj("total" to list.size).also { it.add("list", arr(list)) }
        }
        r.post("channels") { q ->
            val uid = q.uid()
            val c = channels.put(obj("id" to s.newId("ch"), "code" to "", "scope" to "user", "owner_user_id" to uid, "is_selectable" to true,
                "is_forced" to false, "status" to "active", "sort_order" to 0).merge(q.body))
            myList(uid).add(c.str("id"))
            c.deepCopy().put("in_my_list" to true)
        }
        r.put("channels/reorder") { q ->
            val uid = q.uid()
            val order = q.body.strings("channel_ids")
            val list = myList(uid)
            val sorted = order.filter { it in list } + list.filter { it !in order }
            list.clear(); list.addAll(sorted)
            null
        }
        r.put("channels/{id}") { q ->
            val c = channels.must(q.p("id"))
            if (c.str("owner_user_id") != q.uid()) throw Halt(403, 403, "不能修改系统频道")
            q.body.entrySet().forEach { (k, v) -> if (!v.isJsonNull) c.add(k, v) }
            c
        }
        r.delete("channels/{id}") { q ->
            val c = channels.must(q.p("id"))
            if (c.bool("is_forced")) throw Halt(400, 400, "该频道不能移除")
            myList(q.uid()).remove(c.str("id")); null
        }
        r.post("channels/{id}/add") { q ->
            channels.must(q.p("id"))
            myList(q.uid()).let { if (q.p("id") !in it) it.add(q.p("id")) }; null
        }
    }

    /**
     * A user's channel list starts, the first time it is touched, as a copy of the system
     * channels' ids. It lives only in memory.
     */
    private fun myList(uid: String): MutableList<String> =
        myChannels.getOrPut(uid) { java.util.Collections.synchronizedList(channels.where { it.str("scope") == "system" }.map { it.str("id") }.toMutableList()) }

    private fun clubView(c: JsonObject, viewer: String?): JsonObject = c.deepCopy().put(
        "member_count" to clubMembers.count("club:" + c.str("id")), "is_join" to clubMembers.has("club:" + c.str("id"), viewer),
    ).also { v -> announcements.where { it.str("club_id") == c.str("id") }.firstOrNull()?.let { v.add("announcement", it) } }

    private fun ownClub(q: Req): JsonObject {
        val c = clubs.must(q.p("id"))
        if (c.str("owner_id") != q.uid()) throw Halt(403, 403, "只有创建者可以操作")
        return c
    }
}
