/*
 * These are extension helpers that turn raw activity and user fields into display text and yes/no
 * decisions. Activity state is read from server status codes, status label text, and start and end
 * times compared with the device clock. Ended takes precedence, because the before-start and
 * ongoing checks both require the activity not to have ended. Review permission builds on this:
 * either the server grants it, or the activity has ended and the current user counts as the
 * organizer. Block reasons are trimmed, lowercased, and have hyphens turned into underscores
 * before they are matched.
 */
package com.fenvovel.mryq.model

import com.fenvovel.mryq.auth.AuthStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * These are compared after normalization, so "Self-Review" or " ORGANIZER " also match.
 */
private val organizerSelfReviewBlockCodes = setOf(
    "self_review",
    "organizer",
    "is_organizer",
    "cannot_review_self",
    "organizer_review",
    "self_organizer"
)

/**
 * Example: age 25, province "A" and city "B" give "25岁 AB". Province and city are joined with no
 * space between them. A zero or negative age and blank places are dropped, and the result is empty
 * when nothing remains.
 */
fun RegisteredUser.profileSubtitle(): String {
    val parts = buildList {
        age?.takeIf { it > 0 }?.let { add("${it}岁") }
        listOfNotNull(
            province?.trim()?.takeIf { it.isNotBlank() },
            city?.trim()?.takeIf { it.isNotBlank() }
        ).joinToString("").takeIf { it.isNotBlank() }?.let { add(it) }
    }
    return parts.joinToString(" ")
}

/**
 * Takes the first non-blank value from four fields in this order, falling back to a fixed
 * placeholder.
 */
fun ActivityItem.resolveLocationLabel(): String =
    location_name?.takeIf { it.isNotBlank() }
        ?: location?.name?.takeIf { it.isNotBlank() }
        ?: location?.address?.takeIf { it.isNotBlank() }
        ?: location_address?.takeIf { it.isNotBlank() }
        ?: "暂无地址"

private fun normalizedReviewBlockReason(raw: String?): String =
    raw?.trim()?.lowercase()?.replace('-', '_').orEmpty()

/**
 * Removes a leading "id:" prefix in any letter case, then trims, so "ID: 42" becomes "42". Null
 * becomes an empty string.
 */
fun normalizeActivityUserId(userId: String?): String =
    userId?.replace(Regex("(?i)^id:"), "")
        ?.trim()
        .orEmpty()

fun isOrganizerSelfReviewBlockReason(raw: String?): Boolean {
    val text = raw?.trim().orEmpty()
    if (text.isBlank()) return false
    // Free-text messages are matched by substring before the normalized code lookup is tried.
    if (text.contains("自己组织") || text.contains("自己发布") || text.contains("发起人")) return true
    return normalizedReviewBlockReason(text) in organizerSelfReviewBlockCodes
}

// Tries each known server date format in turn; null when none matches
private fun parseActivityDate(raw: String?): Date? {
    if (raw.isNullOrBlank()) return null
    // Dates are parsed in the device's default time zone. parse does not need to consume the whole
    // string, so the first pattern also accepts text with trailing milliseconds.
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss")) {
        try {
            // A ParseException from one pattern is swallowed so that the next pattern gets a
            // chance.
            return SimpleDateFormat(pattern, Locale.getDefault()).parse(raw.trim())
        } catch (e: Exception) {
        }
    }
    return null
}

fun ActivityItem.isCurrentUserOrganizer(): Boolean {
    if (is_organizer == true) return true
    // A status of "created" alone is enough to mark the user as organizer, with no id comparison.
    if (status == "created") return true
    val currentUserId = normalizeActivityUserId(AuthStorage.getUserId())
    val organizerId = normalizeActivityUserId(organizer_id)
    // Blank ids never match, so a missing stored user id or a missing organizer_id means the user
    // is not the organizer.
    return currentUserId.isNotBlank() && organizerId.isNotBlank() && currentUserId == organizerId
}

/**
 * Any single signal is enough. If end_time is missing or unparseable, the decision rests on the
 * status fields alone.
 */
fun ActivityItem.isActivityEnded(): Boolean =
    display_status == "ended" || status == "ended" ||
        display_status_label?.contains("已结束") == true ||
        parseActivityDate(end_time)?.let { end -> Date().after(end) } == true

fun ActivityItem.isActivityBeforeStart(): Boolean =
    !isActivityEnded() && (
        display_status == "not_started" ||
        parseActivityDate(start_time)?.let { start -> Date().before(start) } == true
    )

fun ActivityItem.isActivityOngoing(): Boolean =
    !isActivityEnded() && (
        display_status == "ongoing" ||
        status == "ongoing" ||
        status == "active" ||
        display_status_label?.contains("进行中") == true ||
        run {
            val start = parseActivityDate(start_time)
            val end = parseActivityDate(end_time)
            val now = Date()
            // This fallback needs both times to parse. A current time exactly equal to start or
            // end counts as outside the window.
            start != null && end != null && now.after(start) && now.before(end)
        }
    )

fun ActivityItem.isPendingAudit(): Boolean =
    status == "pending" ||
        display_status == "pending_audit" ||
        display_status_label?.contains("待审核") == true

/**
 * The activity must have ended. After that, either organizer status or an organizer-style block
 * reason allows a review even when can_review is not true.
 */
fun ActivityItem.canOrganizerReviewEndedActivity(): Boolean =
    isActivityEnded() && (isCurrentUserOrganizer() || isOrganizerSelfReviewBlockReason(review_block_reason))

fun ActivityItem.canReviewActivity(): Boolean =
    can_review == true || canOrganizerReviewEndedActivity()

fun formatReviewBlockReason(raw: String?): String {
    val text = raw?.trim().orEmpty()
    if (text.isBlank()) return "暂不可评价"
    // Non-ASCII text is already a readable message and is shown as is
    if (text.any { it > '\u007f' }) return text
    // Example: "Not-Joined" normalizes to not_joined and maps to the not-participant message.
    // Unknown ASCII codes are returned as they were given.
    return when (normalizedReviewBlockReason(text)) {
        "activity_not_ended" -> "活动未结束，暂不可评价"
        "not_participant", "not_joined", "not_attended", "not_registered", "canceled",
        "registration_cancelled", "unregistered", "cancelled", "unregister" ->
            "未参与活动或已取消报名，暂不可评价"
        "not_ended" -> "活动未结束，暂不可评价"
        else -> text.ifBlank { "暂不可评价" }
    }
}

/**
 * album_photos is used whenever it holds any non-blank entry; otherwise images is used. Duplicates
 * are removed, keeping the order in which entries first appear.
 */
fun ActivityItem.resolveAlbumPhotos(): List<String> {
    val gallery = album_photos.orEmpty().filter { it.isNotBlank() }
    return if (gallery.isNotEmpty()) gallery.distinct()
    else images.orEmpty().filter { it.isNotBlank() }.distinct()
}

/**
 * Returns either a single trimmed cover or an empty list.
 */
fun ActivityItem.detailCoverImages(): List<String> =
    cover?.trim()?.takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty()
