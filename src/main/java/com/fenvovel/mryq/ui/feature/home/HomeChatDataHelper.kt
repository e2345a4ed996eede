/*
 * Turns chat session and history records into home-screen list items, labelled history groups and
 * display time labels. Session records become items keyed by a resolved id. History messages are
 * filtered into regular, thinking or error entries, sorted by parsed time and given index-suffixed
 * ids. User questions are sorted into today, yesterday, last-seven-days and earlier groups. Every
 * path parses raw timestamps through parseIsoDate and compares calendar days in the DateUtils
 * China time zone; the object holds no state between calls.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.api.ai.AiChatHistoryMessage
import com.fenvovel.mryq.api.ai.AiChatSession
import com.fenvovel.mryq.api.ai.AiChatSessionListResponse
import com.fenvovel.mryq.ui.feature.message.weekDayLabels
import com.fenvovel.mryq.utils.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object HomeChatDataHelper {

    fun extractSessions(data: AiChatSessionListResponse?): List<AiChatSession> = data?.sessions.orEmpty()

    /**
     * Prefers session_id over id, and a blank or whitespace-only value falls through, so null
     * means neither field gives a usable key.
     */
    fun AiChatSession.resolvedSessionId(): String? {
        return session_id?.trim()?.takeIf { it.isNotBlank() }
            ?: id?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Each trimmed candidate is tried in turn, ending with a fixed prompt text, so the result is
     * never blank.
     */
    fun AiChatSession.displayLastMessage(): String {
        return last_message?.trim().orEmpty()
            .ifBlank { summary?.trim().orEmpty() }
            .ifBlank { context_summary?.trim().orEmpty() }
            .ifBlank { "继续对话" }
    }

    /**
     * Sessions with no resolvable id are dropped. The time prefers last_active_at, then
     * started_at, then created_at, and the raw string is kept next to its formatted label.
     */
    fun AiChatSession.toHomeSessionItem(): HomeSessionItem? {
        val sessionId = resolvedSessionId() ?: return null
        val rawTime = last_active_at ?: started_at ?: created_at
        return HomeSessionItem(
            sessionId = sessionId,
            lastMessage = displayLastMessage(),
            timeLabel = formatHistoryTimeLabel(rawTime),
            timestampRaw = rawTime,
            messageCount = message_count,
        )
    }

    /**
     * sortedBy is stable, so unparseable times go last in their original order via Long.MAX_VALUE.
     * The index suffix is added after sorting, so two messages both with id "m1" become "m1_0" and
     * "m1_1".
     */
    fun toChatMessageItems(messages: List<AiChatHistoryMessage>): List<HomeChatMessageItem> {
        return messages
            .mapNotNull { toChatMessageItem(it) }
            .sortedBy { parseIsoDate(it.timestampRaw)?.time ?: Long.MAX_VALUE }
            .mapIndexed { index, item -> item.copy(id = ensureUniqueMessageId(item.id, index)) }
    }

    fun toChatMessageItem(message: AiChatHistoryMessage): HomeChatMessageItem? {
        // Card messages are dropped. Thinking, error and timeout entries become empty-content
        // placeholders, and any other type needs non-blank trimmed content, with the role
        // defaulting to assistant.
        if (message.type.equals("card", ignoreCase = true)) return null
        val rawTime = resolveMessageTimestamp(message)
        return when {
            message.type.equals("thinking", ignoreCase = true) -> HomeChatMessageItem(
                id = message.id?.trim()?.takeIf { it.isNotBlank() } ?: buildFallbackMessageId("assistant", rawTime, 0, "thinking"),
                role = "assistant",
                content = "",
                timeLabel = formatHistoryTimeLabel(rawTime),
                timestampRaw = rawTime,
                isThinking = true,
            )
            message.type.equals("error", ignoreCase = true) || message.type.equals("timeout", ignoreCase = true) ->
                HomeChatMessageItem(
                    id = message.id?.trim()?.takeIf { it.isNotBlank() } ?: buildFallbackMessageId("assistant", rawTime, 0, "network_error"),
                    role = "assistant",
                    content = "",
                    timeLabel = formatHistoryTimeLabel(rawTime),
                    timestampRaw = rawTime,
                    networkError = HomeChatNetworkError(),
                )
            else -> {
                val text = message.content?.trim().orEmpty()
                if (text.isBlank()) null else {
                    val messageRole = message.role?.trim().orEmpty().ifBlank { "assistant" }
                    HomeChatMessageItem(
                        id = message.id?.trim()?.takeIf { it.isNotBlank() } ?: buildFallbackMessageId(messageRole, rawTime, 0, text),
                        role = messageRole,
                        content = text,
                        timeLabel = formatHistoryTimeLabel(rawTime),
                        timestampRaw = rawTime,
                    )
                }
            }
        }
    }

    /**
     * Builds role, raw timestamp, index and content hash joined by underscores. A user message
     * with no timestamp gives "user__0_" followed by the hash. Callers here always pass index 0,
     * so uniqueness relies on the later ensureUniqueMessageId suffix.
     */
    private fun buildFallbackMessageId(role: String, timestamp: String?, index: Int, content: String): String =
        buildString {
            append(role)
            append('_')
            append(timestamp.orEmpty())
            append('_')
            append(index)
            append('_')
            append(content.hashCode())
        }

    private fun ensureUniqueMessageId(baseId: String, index: Int): String = "${baseId}_$index"

    /**
     * Only user-role messages with non-blank content count. timeLabel starts empty because
     * groupHistoryItems assigns it per bucket.
     */
    fun buildHistoryGroupsFromUserMessages(sessionId: String, messages: List<AiChatHistoryMessage>): List<HomeChatHistoryGroup> {
        val historyItems = messages.mapNotNull { msg ->
            if (!msg.role.equals("user", ignoreCase = true)) return@mapNotNull null
            val text = msg.content?.trim().orEmpty()
            if (text.isBlank()) null else HomeChatHistoryItem(
                sessionId = sessionId,
                question = text,
                timeLabel = "",
                timestampRaw = resolveMessageTimestamp(msg),
            )
        }
        return groupHistoryItems(historyItems)
    }

    /**
     * Buckets are measured against the current China-zone time. sevenDaysAgo keeps the current
     * time of day, so an item from seven days ago but earlier in the day goes to earlier.
     * Unparseable items land in earlier with their label unchanged. Groups come out in a fixed
     * order, empty ones are left out, and items keep their input order.
     */
    fun groupHistoryItems(items: List<HomeChatHistoryItem>): List<HomeChatHistoryGroup> {
        if (items.isEmpty()) return emptyList()
        val now = chinaCalendar()
        val yesterday = now.clone() as Calendar
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        val sevenDaysAgo = now.clone() as Calendar
        sevenDaysAgo.add(Calendar.DAY_OF_YEAR, -7)

        val today = mutableListOf<HomeChatHistoryItem>()
        val yesterdayItems = mutableListOf<HomeChatHistoryItem>()
        val week = mutableListOf<HomeChatHistoryItem>()
        val earlier = mutableListOf<HomeChatHistoryItem>()

        items.forEach { item ->
            val date = parseIsoDate(item.timestampRaw)
            if (date == null) {
                earlier.add(item)
                return@forEach
            }
            when {
                isSameDay(date, now) -> today.add(item.copy(timeLabel = formatDrawerHistoryTimeLabel(date, HistoryTimeBucket.TODAY)))
                isSameDay(date, yesterday) -> yesterdayItems.add(item.copy(timeLabel = formatDrawerHistoryTimeLabel(date, HistoryTimeBucket.YESTERDAY)))
                date.after(sevenDaysAgo.time) -> week.add(item.copy(timeLabel = formatDrawerHistoryTimeLabel(date, HistoryTimeBucket.WEEK)))
                else -> earlier.add(item.copy(timeLabel = formatDrawerHistoryTimeLabel(date, HistoryTimeBucket.OLDER)))
            }
        }

        return buildList {
            if (today.isNotEmpty()) add(HomeChatHistoryGroup("今天", today))
            if (yesterdayItems.isNotEmpty()) add(HomeChatHistoryGroup("昨天", yesterdayItems))
            if (week.isNotEmpty()) add(HomeChatHistoryGroup("最近七天", week))
            if (earlier.isNotEmpty()) add(HomeChatHistoryGroup("更早", earlier))
        }
    }

    private fun resolveMessageTimestamp(message: AiChatHistoryMessage): String? =
        message.timestamp?.trim()?.takeIf { it.isNotBlank() }
            ?: message.created_at?.trim()?.takeIf { it.isNotBlank() }

    fun parseIsoDate(raw: String?): Date? {
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return null
        // All-digit input is read as an epoch value. For example, 1700000000 is below 10^12, so it
        // becomes 1700000000000 ms. A string too long for a Long makes toLongOrNull return null.
        if (input.all { it.isDigit() }) {
            val num = input.toLongOrNull() ?: return null
            // Values below 10^12 are treated as epoch seconds, otherwise milliseconds
            return Date(if (num < 1_000_000_000_000L) num * 1000 else num)
        }
        val timezoneUtc = TimeZone.getTimeZone("UTC")
        // The XXX patterns take the offset from the input. The quoted 'Z' is only a literal, so
        // those patterns need the UTC zone set explicitly. Patterns with fractions come first
        // because parse(String) can succeed on a prefix, and a shorter pattern would stop before
        // the rest of the input.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" to false,
            "yyyy-MM-dd'T'HH:mm:ssXXX" to false,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" to true,
            "yyyy-MM-dd'T'HH:mm:ss'Z'" to true,
        )
        for ((pattern, isUtc) in patterns) {
            try {
                val formatter = SimpleDateFormat(pattern, Locale.US)
                formatter.timeZone = if (isUtc) timezoneUtc else TimeZone.getDefault()
                formatter.parse(input)?.let { return it }
            } catch (_: Exception) {
            }
        }
        // Zone-less forms are read as UTC and run from most to least specific, because a bare
        // yyyy-MM-dd would match the start of any longer string.
        val fallbackPatterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
        )
        for (pattern in fallbackPatterns) {
            try {
                val formatter = SimpleDateFormat(pattern, Locale.getDefault())
                formatter.timeZone = timezoneUtc
                formatter.parse(input)?.let { return it }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * All day comparisons use this zone, so a UTC time late in the evening can fall on the next
     * China-zone day.
     */
    private fun chinaCalendar(): Calendar = Calendar.getInstance(DateUtils.CHINA_TIME_ZONE)

    private fun isSameDay(date: Date, calendar: Calendar): Boolean {
        val other = chinaCalendar().apply { time = date }
        return other.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
            other.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Week boundaries follow the first day of week of the default locale, since the calendar is
     * made without an explicit locale.
     */
    private fun isSameCalendarWeek(date: Date, now: Calendar): Boolean {
        val other = chinaCalendar().apply { time = date }
        return other.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            other.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)
    }

    private fun formatDrawerHistoryTimeLabel(date: Date, bucket: HistoryTimeBucket): String {
        return when (bucket) {
            HistoryTimeBucket.TODAY,
            HistoryTimeBucket.YESTERDAY -> DateUtils.chinaDateTimeFormat("HH:mm").format(date)
            HistoryTimeBucket.WEEK -> {
                val now = chinaCalendar()
                if (isSameCalendarWeek(date, now)) {
                    val cal = chinaCalendar().apply { time = date }
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives
                    // indexes 0 to 6. coerceIn keeps the index inside the label list.
                    val weekDay = cal.get(Calendar.DAY_OF_WEEK) - 1
                    weekDayLabels[weekDay.coerceIn(weekDayLabels.indices)]
                } else {
                    DateUtils.chinaDateTimeFormat("MM-dd").format(date)
                }
            }
            HistoryTimeBucket.OLDER -> DateUtils.chinaDateTimeFormat("MM-dd").format(date)
        }
    }

    /**
     * Unparseable input comes back trimmed as its own label. Unlike the drawer grouping, today and
     * yesterday both show only HH:mm here.
     */
    fun formatHistoryTimeLabel(raw: String?): String {
        val date = parseIsoDate(raw) ?: return raw?.trim().orEmpty()
        val today = chinaCalendar()
        val yesterday = today.clone() as Calendar
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        val sevenDaysAgo = today.clone() as Calendar
        sevenDaysAgo.add(Calendar.DAY_OF_YEAR, -7)

        return when {
            isSameDay(date, today) || isSameDay(date, yesterday) -> DateUtils.chinaDateTimeFormat("HH:mm").format(date)
            date.after(sevenDaysAgo.time) -> formatDrawerHistoryTimeLabel(date, HistoryTimeBucket.WEEK)
            else -> DateUtils.chinaDateTimeFormat("MM-dd").format(date)
        }
    }
}
