/*
 * Adds date-divider rows to a chat item list and removes them, working from message timestamps.
 * parseTimestampMillis reads epoch milliseconds from a JSON message under several possible key
 * names. injectTimeDividers looks up each item's milliseconds through messageIdOrNull and the
 * timestamps map. It then asks shouldShowTimeDivider whether a divider is due and labels it with
 * formatChatTimeDivider. Both the day comparison and the label use the China time zone from
 * DateUtils. Because injection keeps every existing Time row, stripDateDividers should run first
 * when a list is rebuilt, or the dividers repeat.
 */
package com.fenvovel.mryq.ui.feature.message

import com.google.gson.JsonObject
import com.fenvovel.mryq.utils.DateUtils
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object ChatTimeHelper {
    /**
     * Only DateDivider rows are removed, so SystemNotice and MemberJoin rows survive a strip
     * followed by a new injection.
     */
    fun stripDateDividers(items: List<ChatItem>): List<ChatItem> =
        items.filter { item ->
            item !is ChatItem.Time || item.kind != ChatTimeKind.DateDivider
        }

    fun injectTimeDividers(
        items: List<ChatItem>,
        timestamps: Map<String, Long>
    ): List<ChatItem> {
        val result = mutableListOf<ChatItem>()
        var lastMessageMillis: Long? = null

        for (item in items) {
            // Existing Time rows are copied through unchanged and do not reset lastMessageMillis.
            if (item is ChatItem.Time) {
                result.add(item)
                continue
            }

            val messageId = item.messageIdOrNull()
            val messageMillis = messageId?.let { timestamps[it] }
            // An item with no id or no timestamp entry is added without a divider and leaves
            // lastMessageMillis alone. The next timed message is then compared with the last timed
            // one.
            if (messageMillis != null) {
                if (shouldShowTimeDivider(lastMessageMillis, messageMillis)) {
                    result.add(
                        ChatItem.Time(
                            text = formatChatTimeDivider(messageMillis),
                            kind = ChatTimeKind.DateDivider
                        )
                    )
                }
                lastMessageMillis = messageMillis
            }

            result.add(item)
        }

        return result
    }

    /**
     * For example, 10:00 then 10:04 gives false, and 10:00 then 10:05 gives true. 23:58 then 00:01
     * the next day gives true through the day check. An out-of-order, negative gap on the same day
     * gives false.
     */
    fun shouldShowTimeDivider(previousMillis: Long?, currentMillis: Long): Boolean {
        if (previousMillis == null) return true
        if (isDifferentDay(previousMillis, currentMillis)) return true
        return currentMillis - previousMillis >= 5 * 60 * 1000L
    }

    fun formatChatTimeDivider(millis: Long): String {
        val calendar = Calendar.getInstance(displayTimeZone).apply {
            timeInMillis = millis
        }
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes a label array that
        // starts at Sunday. coerceIn keeps the index inside the array.
        val weekDay = weekDayLabels[
            (calendar.get(Calendar.DAY_OF_WEEK) - 1).coerceIn(weekDayLabels.indices)
        ]
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        // Locale.CHINA fixes the digit format whatever the device locale is. For example, 9:05 on
        // March 3 gives "3月3日 <weekday> 09:05".
        val time = String.format(Locale.CHINA, "%02d:%02d", hour, minute)
        return "${month}月${day}日 $weekDay $time"
    }

    fun parseTimestampMillis(obj: JsonObject): Long? {
        val candidateKeys = arrayOf(
            "created_at",
            "send_time",
            "sent_at",
            "timestamp",
            "time",
            "createdAt",
            "sendTime"
        )
        // Keys are tried in order. A number returns at once, but a string that fails to parse
        // falls through to the next key. Null means no key held a usable value.
        for (key in candidateKeys) {
            val element = obj.get(key) ?: continue
            if (!element.isJsonPrimitive) continue
            val primitive = element.asJsonPrimitive
            when {
                primitive.isNumber -> {
                    // Values below 10^12 are taken as seconds
                    val value = primitive.asLong
                    // For example, a seconds value of 1700000000 becomes 1700000000000, while
                    // 1700000000000 is already in milliseconds and is kept.
                    return if (value < 1_000_000_000_000L) value * 1000 else value
                }
                primitive.isString -> {
                    parseTimestampString(primitive.asString)?.let { return it }
                }
            }
        }
        return null
    }

    private fun parseTimestampString(raw: String): Long? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // Digit-only strings get the same seconds-or-milliseconds rule as numbers. toLongOrNull
        // returns null on overflow. Any other text goes to the ISO parser, and null results if
        // that fails.
        if (value.all(Char::isDigit)) {
            val number = value.toLongOrNull() ?: return null
            return if (number < 1_000_000_000_000L) number * 1000 else number
        }
        return DateUtils.parseIsoDateTime(value)?.time
    }

    /**
     * This compares calendar dates in the display zone, not a 24-hour gap, so 23:59 and 00:00
     * count as different days.
     */
    private fun isDifferentDay(firstMillis: Long, secondMillis: Long): Boolean {
        val first = Calendar.getInstance(displayTimeZone).apply { timeInMillis = firstMillis }
        val second = Calendar.getInstance(displayTimeZone).apply { timeInMillis = secondMillis }
        return first.get(Calendar.YEAR) != second.get(Calendar.YEAR) ||
            first.get(Calendar.DAY_OF_YEAR) != second.get(Calendar.DAY_OF_YEAR)
    }
}

/**
 * The label and the day-change test share this zone, so they agree on which date a message falls
 * on.
 */
private val displayTimeZone: TimeZone = DateUtils.CHINA_TIME_ZONE

internal val weekDayLabels = arrayOf(
    "星期日",
    "星期一",
    "星期二",
    "星期三",
    "星期四",
    "星期五",
    "星期六"
)

/**
 * Any other ChatItem type, such as Time, yields null, so it never gets a divider and never updates
 * the last timestamp.
 */
fun ChatItem.messageIdOrNull(): String? = when (this) {
    is ChatItem.LeftText -> messageId
    is ChatItem.RightText -> messageId
    is ChatItem.LeftVoice -> messageId
    is ChatItem.RightVoice -> messageId
    is ChatItem.LeftImage -> messageId
    is ChatItem.RightImage -> messageId
    is ChatItem.LeftVideo -> messageId
    is ChatItem.RightVideo -> messageId
    is ChatItem.LeftActivityCard -> messageId
    else -> null
}
