/*
 * Turns square payloads into uniform, display-ready feed cards. Raw JSON rows go through
 * JsonObject.toSquareFeedItem, which probes many alternative keys and infers a missing type. Typed
 * lists are mapped field by field instead. Both paths end in the private toSquareFeedItem, which
 * picks the display type, the badge and trailing texts, the promotion title prefix and the route.
 * Small formatters turn dates, counts, fees and distances into display text, and toVideoFeedSeed
 * hands video cards on to the video feed.
 */
package com.fenvovel.mryq.model

import com.google.gson.JsonObject
import com.fenvovel.mryq.ui.feature.video.VideoFeedSeed
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import java.util.Locale

/**
 * subtitle, trailingText and badgeText arrive already formatted. navigateRoute is the destination
 * string built from type, id and URLs.
 */
data class SquareFeedItem(
    val id: String,
    val displayType: SquareFeedDisplayType,
    val title: String,
    val coverUrl: String?,
    val authorName: String,
    val authorAvatar: String?,
    val subtitle: String,
    val badgeText: String? = null,
    val trailingText: String? = null,
    val hasVideo: Boolean = false,
    val videoUrl: String? = null,
    val navigateRoute: String
)

/**
 * A non-empty raw list wins outright, and the typed lists are then ignored. Rows without an id or
 * title are dropped. Otherwise the output order is activities, videos, courses, articles, topics.
 */
fun SquareData.toFeedItems(): List<SquareFeedItem> {
    val rows = list
    if (!rows.isNullOrEmpty()) {
        return rows.mapNotNull { it.toSquareFeedItem() }
    }
    val result = mutableListOf<SquareFeedItem>()
    activities.orEmpty().forEach { item ->
        val typeKey = item.type.ifBlank { "activity" }
        result += com.fenvovel.mryq.model.toSquareFeedItem(
            id = item.id,
            type = typeKey,
            title = item.title,
            cover = item.cover,
            authorName = "",
            authorAvatar = null,
            subtitle = formatActivitySubtitle(item.published_at ?: item.created_at),
            fee = item.fee,
            viewCount = item.view_count,
            videoUrl = item.video_url,
        ) ?: return@forEach
    }
    videos.orEmpty().forEach { item ->
        result += com.fenvovel.mryq.model.toSquareFeedItem(
            id = item.id,
            type = "video",
            title = item.title,
            cover = item.cover_url,
            authorName = "",
            authorAvatar = null,
            // A typed video carries no publish date; its description is free text, not a date.
            subtitle = "",
            viewCount = item.view_count,
            videoUrl = item.video_url,
        ) ?: return@forEach
    }
    /**
     * Courses show the price badge only when the price is positive. They also show "N人学习" as
     * trailing text.
     */
    courses.orEmpty().forEach { item ->
        result += com.fenvovel.mryq.model.toSquareFeedItem(
            id = item.id,
            type = "course",
            title = item.title,
            cover = item.cover,
            authorName = item.enrolled_users?.firstOrNull()?.nickname.orEmpty(),
            authorAvatar = item.enrolled_users?.firstOrNull()?.avatar,
            subtitle = "",
            fee = item.price,
            studentCount = item.student_count,
        ) ?: return@forEach
    }
    articles.orEmpty().forEach { item ->
        result += com.fenvovel.mryq.model.toSquareFeedItem(
            id = item.id,
            type = "article",
            title = item.title,
            cover = item.cover,
            authorName = item.author,
            authorAvatar = null,
            subtitle = formatPublishDate(item.published_at),
            viewCount = item.view_count,
        ) ?: return@forEach
    }
    /**
     * Topics fall through to the ARTICLE display type, so they show a read count, but their route
     * is the topic detail page.
     */
    topics.orEmpty().forEach { item ->
        result += com.fenvovel.mryq.model.toSquareFeedItem(
            id = item.id,
            type = "topic",
            title = item.title,
            cover = item.cover,
            authorName = "",
            authorAvatar = null,
            subtitle = "",
            viewCount = item.view_count,
        ) ?: return@forEach
    }
    return result
}

/**
 * Returns null when no id key has a value or the title is blank. A missing type is inferred in
 * this order: promotion flag, start_time, video URL, then price or student_count. For example,
 * {id, title, video_url} with no type gives "video".
 */
fun JsonObject.toSquareFeedItem(): SquareFeedItem? {
    val id = stringAny("id", "content_id", "activity_id") ?: return null
    val videoUrl = stringAny("video_url", "videoUrl", "media_url", "mp4_url", "video")
    val type = normalizedType().ifBlank {
        when {
            boolOrFalse("is_ad", "is_promotion", "is_promo") -> "promotion"
            stringAny("start_time") != null -> "activity"
            !videoUrl.isNullOrBlank() -> "video"
            stringAny("price") != null || intOrNull("student_count") != null -> "course"
            else -> ""
        }
    }
    // Falls back through summary, description and content, so the title may be body text; it is
    // trimmed before the blank check.
    val title = (stringAny("title", "summary", "description", "content")).orEmpty().trim()
    if (title.isBlank()) return null
    val cover = stringAny("cover", "cover_url", "cover_image", "image", "thumbnail")
    val tagName = stringAny(
        "organizer_nickname",
        "organizer_name",
        "nickname",
        "author",
        "user_name",
        "publisher_name",
    )?.takeIf { it.isNotBlank() } ?: "银龄用户"
    val avatar = stringAny(
        "organizer_avatar",
        "avatar",
        "user_avatar",
        "author_avatar",
    )
    val viewCount = intOrNull("view_count") ?: intOrNull("read_count")
    val studentCount = intOrNull("student_count") ?: intOrNull("learn_count")
    val fee = doubleOrNull("fee") ?: doubleOrNull("price")
    // Parsed before the subtitle because activity subtitles append it.
    val distanceText = formatDistanceText(stringAny("distance_text", "distance_label", "distance"))
    // Explicit tags always win. The fixed default tags apply only to promotion types, and only
    // those cards show tags.
    val promotionTags = stringAny("promotion_tags", "ad_tags", "tags_text")
        ?: if (isPromotionType(type)) "推广 官方合作 免费咨询" else null
    val scheduleText = stringAny("schedule_text", "class_time", "broadcast_time", "course_time")
    val rawPublishTime = resolvePublishTime()
    // A schedule text beats everything. Activity-like rows get the date plus distance, and all
    // others get the date alone, so distance is never shown outside activities.
    val subtitle = when {
        !scheduleText.isNullOrBlank() -> scheduleText
        type.contains("activity") || stringAny("start_time") != null ->
            formatActivitySubtitle(rawPublishTime, distanceText)
        else -> formatPublishDate(rawPublishTime)
    }
    // The route built inside is replaced here by one that also considers the row's web link keys.
    // Typed items never get such a link.
    return com.fenvovel.mryq.model.toSquareFeedItem(
        id = id,
        type = type,
        title = title,
        cover = cover,
        authorName = tagName,
        authorAvatar = avatar,
        subtitle = subtitle,
        fee = fee,
        viewCount = viewCount,
        studentCount = studentCount,
        videoUrl = videoUrl,
        distanceText = distanceText,
        promotionTags = promotionTags,
    )?.let { it.copy(navigateRoute = this.buildNavigateRoute(id, type.lowercase(Locale.getDefault()), videoUrl)) }
}

/**
 * Takes an already lowercased type. It matches the exact short forms, or any type containing
 * "promotion", such as "promotion_banner".
 */
private fun isPromotionType(type: String): Boolean {
    val promoTypes = setOf("ad", "ads", "promotion", "promo", "advert")
    return type in promoTypes || type.contains("promotion")
}

/**
 * Null, zero or negative gives the free label. Otherwise the fee is truncated, so 19.9 becomes
 * "¥19".
 */
private fun formatFeeText(fee: Double?): String {
    return if (fee == null || fee <= 0) "免费" else "¥${fee.toInt()}"
}

/**
 * Same rule as the fee text, but a free course gets no badge at all.
 */
private fun formatPriceText(price: Double?): String? {
    if (price == null || price <= 0) return null
    return "¥${price.toInt()}"
}

/**
 * Counts of 10000 and up are shown in units of 万 with one decimal. For example, 12345 becomes
 * "1.2万", and 20000 gives "2.0万", which is trimmed to "2万".
 */
private fun formatCount(count: Int): String {
    return when {
        count >= 10000 -> {
            val wan = count / 10000f
            String.format(java.util.Locale.getDefault(), "%.1f万", wan)
                .replace(".0万", "万")
        }
        else -> count.toString()
    }
}

/**
 * 'T' becomes a space, and the text is cut at 16 characters, so a yyyy-MM-ddTHH:mm:ss stamp yields
 * "MM.dd". Text with no separator returns its first five characters.
 */
private fun formatPublishDate(raw: String?): String {
    val text = raw.orEmpty().trim()
    if (text.isBlank()) return ""
    val normalized = text.replace('T', ' ').take(16)
    val parts = normalized.split(" ", "-", ".", ":")
    return when {
        // Four or more parts, or three led by a four-digit year, are read as year, month, day,
        // and so on.
        parts.size >= 4 || (parts.size == 3 && parts[0].length == 4) ->
            "${parts[1].padStart(2, '0')}.${parts[2].padStart(2, '0')}"
        // Other two or three parts are read as month then day, so "5-6" becomes "05.06".
        parts.size >= 2 -> "${parts[0].padStart(2, '0')}.${parts[1].padStart(2, '0')}"
        else -> normalized.take(5)
    }
}

/**
 * Date and distance are joined with " · ". The fallback is used only when both are blank.
 */
private fun formatActivitySubtitle(
    publishedAt: String?,
    distanceText: String? = null,
    fallback: String = "",
): String {
    val dateValue = formatPublishDate(publishedAt)
    val distanceValue = distanceText.orEmpty().trim()
    return when {
        dateValue.isNotBlank() && distanceValue.isNotBlank() -> "$dateValue · $distanceValue"
        dateValue.isNotBlank() -> dateValue
        distanceValue.isNotBlank() -> distanceValue
        else -> fallback
    }
}

/**
 * Text carrying a unit or the 距 prefix is normalized; note the "m" check also catches "km". Other
 * non-numeric text passes unchanged. Bare numbers are converted, so "1500" becomes "距您1.50km" and
 * "0.8" becomes "距您800m".
 */
private fun formatDistanceText(raw: String?): String? {
    val value = raw.orEmpty().trim()
    if (value.isBlank()) return null
    if (value.contains("km", ignoreCase = true) ||
        value.contains("m", ignoreCase = true) ||
        value.contains("米") ||
        value.contains("距")
    ) {
        return normalizeDistanceLabel(value)
    }
    val numeric = value.toDoubleOrNull() ?: return value
    val distanceKm = resolveSquareDistanceKm(numeric)
    return formatSquareDistanceKm(distanceKm)
}

// 数值不小于 100 时按米处理并换算为公里
private fun resolveSquareDistanceKm(raw: Double): Double {
    // Values of zero or below pass through, so the formatter then returns null. Below 100 the
    // value is taken as km, so "50" means 50 km.
    if (raw <= 0) return raw
    return if (raw >= 100.0) raw / 1000.0 else raw
}

/**
 * Below 1 km the distance is shown in truncated metres. Within 0.05 above a whole number it is
 * shown as whole km, so 3.02 becomes "3km". Below 10 km it gets two decimals, otherwise one.
 * Locale.CHINA keeps the decimal point a dot.
 */
private fun formatSquareDistanceKm(distanceKm: Double): String? {
    if (distanceKm <= 0.0) return null
    return when {
        distanceKm < 1.0 -> "距您${(distanceKm * 1000).toInt()}m"
        kotlin.math.abs(distanceKm - distanceKm.toInt()) < 0.05 ->
            "距您${distanceKm.toInt()}km"
        distanceKm < 10.0 -> "距您${String.format(java.util.Locale.CHINA, "%.2f", distanceKm)}km"
        else -> "距您${String.format(java.util.Locale.CHINA, "%.1f", distanceKm)}km"
    }
}

/**
 * Labels that already hold 距 are kept. Otherwise all but digits and dots are stripped, and the
 * value is read as km only when "km" or 千米 appears. For example, "800m" gives "距您800m" and "1.2km"
 * gives "距您1.20km". Unparseable or zero values return the trimmed label.
 */
private fun normalizeDistanceLabel(value: String): String {
    val normalized = value.trim()
    if (normalized.contains("距")) return normalized
    val numeric = normalized.replace(Regex("[^0-9.]"), "").toDoubleOrNull()
    if (numeric != null) {
        val isKm = normalized.contains("km", ignoreCase = true) || normalized.contains("千米")
        val distanceKm = if (isKm) numeric else numeric / 1000.0
        return formatSquareDistanceKm(distanceKm) ?: normalized
    }
    return normalized
}

/**
 * Display type is checked in order: promotion, course or program, video (exact type, or any video
 * URL unless the type mentions activity), activity, else ARTICLE. The trailing text is plays,
 * reads or learners by kind. The badge is the course price or the activity fee. hasVideo is true
 * only for VIDEO cards, even when an activity has a video URL.
 */
private fun toSquareFeedItem(
    id: String,
    type: String,
    title: String,
    cover: String?,
    authorName: String,
    authorAvatar: String?,
    subtitle: String,
    fee: Double? = null,
    viewCount: Int? = null,
    studentCount: Int? = null,
    videoUrl: String? = null,
    distanceText: String? = null,
    promotionTags: String? = null,
): SquareFeedItem? {
    val normalizedType = type.lowercase(Locale.getDefault())
    val isPromotion = isPromotionType(normalizedType)
    val displayType = when {
        isPromotion -> SquareFeedDisplayType.PROMOTION
        normalizedType.contains("course") || normalizedType == "program" -> SquareFeedDisplayType.COURSE
        normalizedType == "video" ||
            (!videoUrl.isNullOrBlank() && !normalizedType.contains("activity")) -> SquareFeedDisplayType.VIDEO
        normalizedType.contains("activity") -> SquareFeedDisplayType.ACTIVITY
        else -> SquareFeedDisplayType.ARTICLE
    }
    val metaRight = when (displayType) {
        SquareFeedDisplayType.VIDEO -> viewCount?.let { "${formatCount(it)}播放" }
        SquareFeedDisplayType.ARTICLE -> viewCount?.let { "阅读量${formatCount(it)}" }
        SquareFeedDisplayType.COURSE -> studentCount?.let { "${it}人学习" }
        else -> null
    }
    val actionLabel = when (displayType) {
        SquareFeedDisplayType.COURSE -> formatPriceText(fee)
        SquareFeedDisplayType.ACTIVITY -> formatFeeText(fee)
        else -> null
    }
    // 推广项优先展示推广标签，为空时回退到副标题
    val tag = if (displayType == SquareFeedDisplayType.PROMOTION) {
        // Promotions also get the 【推广】 title prefix, added only once.
        promotionTags?.takeIf { it.isNotBlank() } ?: subtitle
    } else {
        subtitle
    }
    val displayTitle = when {
        displayType == SquareFeedDisplayType.PROMOTION && !title.startsWith("【推广】") ->
            "【推广】$title"
        else -> title
    }
    return SquareFeedItem(
        id = id,
        displayType = displayType,
        title = displayTitle,
        coverUrl = cover,
        authorName = authorName,
        authorAvatar = authorAvatar,
        subtitle = tag,
        trailingText = metaRight,
        badgeText = actionLabel,
        hasVideo = displayType == SquareFeedDisplayType.VIDEO,
        videoUrl = videoUrl,
        navigateRoute = buildNavigateRoute(id, normalizedType, videoUrl),
    )
}

/**
 * Reads the first web link key that has a value. It is used only when nothing earlier in the route
 * rules applies.
 */
private fun JsonObject.buildNavigateRoute(id: String, type: String, videoUrl: String?): String {
    val webUrl = stringAny("url", "link", "h5_url", "jump_url", "share_url")
    return buildNavigateRoute(id, type, videoUrl, webUrl)
}

/**
 * Checked in order: any video URL opens the player, whatever the type. Then come topic, course or
 * program, and activity. A type containing "video" without a URL opens the player empty, with
 * "sf_program". Next comes a web link. Anything else, for example an article without a link, goes
 * to activity detail.
 */
private fun buildNavigateRoute(id: String, type: String, videoUrl: String?, webUrl: String? = null): String = when {
    !videoUrl.isNullOrBlank() -> CommonRoutes.video(
        videoUrl,
        type = resolveSquareVideoContentType(type),
        id = id,
    )
    type.contains("topic") -> Routes.topicDetail(id)
    type.contains("course") || type == "program" -> InterestRoutes.courseDetail(id)
    type.contains("activity") -> InterestRoutes.activityDetail(id)
    type.contains("video") -> CommonRoutes.video("", type = "sf_program", id = id)
    !webUrl.isNullOrBlank() -> CommonRoutes.web(webUrl)
    else -> InterestRoutes.activityDetail(id)
}

/** 将广场内容类型归一化为播放页使用的 contentType */
private fun resolveSquareVideoContentType(type: String): String {
    val t = type.lowercase(Locale.getDefault()).trim()
    return when {
        t.contains("activity") -> "activity"
        t in setOf("moment", "dynamic", "topic") -> "topic"
        t in setOf("sf_program", "spring_festival", "springfestival", "program") -> "sf_program"
        t == "video" || t == "content" || t.isBlank() -> "topic"
        else -> t
    }
}

/** 转换为广场视频流所需的种子数据，无视频地址时返回 null */
fun SquareFeedItem.toVideoFeedSeed(): VideoFeedSeed? {
    if (id.isBlank()) return null
    videoUrl?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return VideoFeedSeed(
        contentId = id,
        authorName = authorName.takeIf { it.isNotBlank() },
        authorAvatarUrl = authorAvatar,
        description = title.takeIf { it.isNotBlank() },
        tags = subtitle.takeIf { it.isNotBlank() },
    )
}

/**
 * Empty when no type key has a value, which makes the caller infer the type.
 */
private fun JsonObject.normalizedType(): String =
    (stringAny("type", "content_type", "activity_type").orEmpty()).lowercase(Locale.getDefault())

private fun JsonObject.resolvePublishTime(): String? =
    stringAny("published_at", "created_at", "publish_time", "publishedAt", "publishTime")

/**
 * Key order is priority. The literal text "null" counts as absent, like blank values.
 */
private fun JsonObject.stringAny(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
    stringOrNull(key)?.takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Primitives give their text, so the number 12 becomes "12". Arrays and objects give their JSON
 * text.
 */
private fun JsonObject.stringOrNull(key: String): String? = get(key)?.let { element ->
    when {
        element.isJsonNull -> null
        element.isJsonPrimitive -> element.asString
        else -> element.toString()
    }
}

/**
 * A numeric conversion failure is caught, and the string form is then parsed. Both numbers and
 * numeric strings are accepted.
 */
private fun JsonObject.intOrNull(key: String): Int? = get(key)?.let { element ->
    when {
        element.isJsonNull -> null
        else -> runCatching { element.asInt }.getOrNull() ?: element.asString.toIntOrNull()
    }
}

private fun JsonObject.doubleOrNull(key: String): Double? = get(key)?.let { element ->
    when {
        element.isJsonNull -> null
        else -> runCatching { element.asDouble }.getOrNull() ?: element.asString.toDoubleOrNull()
    }
}

/**
 * True if any key converts to true. A failed conversion counts as false, and absent or JSON null
 * keys are skipped.
 */
private fun JsonObject.boolOrFalse(vararg keys: String): Boolean =
    keys.any { key ->
        get(key)?.takeIf { !it.isJsonNull }?.let { element ->
            runCatching { element.asBoolean }.getOrDefault(false)
        } == true
    }
