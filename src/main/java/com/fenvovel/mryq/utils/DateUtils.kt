/*
 * Turns date-time strings of several textual shapes into display strings, some in the device zone
 * and others in Asia/Shanghai time. formatIsoDate, formatIsoDateCustom and formatDateWithWeek each
 * pick a SimpleDateFormat pattern from the characters in the input, and they fall back to plain
 * string slicing when parsing fails. The time-of-day and activity formatters go through
 * parseActivityDateTime, which returns a Calendar in the China zone. Every call builds fresh
 * SimpleDateFormat instances, so no formatter state is shared between calls or threads.
 */
package com.fenvovel.mryq.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    private const val ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    private const val DISPLAY_PATTERN = "yyyy-MM-dd"

    /**
     * Shared by chinaCalendar, chinaDateTimeFormat and parseActivityDateTime, both for reading
     * zone-less text and for formatting output.
     */
    val CHINA_TIME_ZONE: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

    fun chinaCalendar(): Calendar = Calendar.getInstance(CHINA_TIME_ZONE)

    fun chinaDateTimeFormat(pattern: String = "yyyy-MM-dd HH:mm:ss"): SimpleDateFormat {
        return SimpleDateFormat(pattern, Locale.CHINA).apply {
            timeZone = CHINA_TIME_ZONE
        }
    }

    /**
     * 将 ISO 8601 日期字符串格式化为 "yyyy-MM-dd" 格式
     */
    fun formatIsoDate(isoString: String?): String {
        if (isoString.isNullOrEmpty()) return ""
        // Text already made of four digits, two digits and two digits joined by dashes is returned
        // unchanged, without parsing.
        if (isoString.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return isoString
        
        return try {
            val cleanString = isoString.replace("T", " ").replace("Z", "")
            // Only "T" text gets ISO_PATTERN, which needs a literal trailing "Z" and no fraction,
            // read in UTC. A fraction makes parse throw, so the catch branch slices out the date
            // part instead.
            val inputFormat = if (isoString.contains("T")) {
                SimpleDateFormat(ISO_PATTERN, Locale.getDefault()).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            } else if (isoString.contains(":")) {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            } else {
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            }
            
            val date = inputFormat.parse(isoString)
            val outputFormat = SimpleDateFormat(DISPLAY_PATTERN, Locale.getDefault())
            // Output uses the device zone, so a UTC instant can land on another calendar day. For
            // example, "T23:00:00Z" shown on a UTC+8 device prints the following date.
            outputFormat.timeZone = java.util.TimeZone.getDefault()
            if (date != null) outputFormat.format(date)
            else cleanString.split(" ").firstOrNull() ?: isoString
        } catch (e: Exception) {
            // Replaces "T" with a space and keeps everything before the first space, which is the
            // date portion of the input.
            isoString.replace("T", " ").split(" ").firstOrNull() ?: isoString
        }
    }

    /**
     * 将 ISO 8601 日期字符串格式化为自定义格式
     */
    fun formatIsoDateCustom(isoString: String?, pattern: String): String {
        if (isoString.isNullOrEmpty()) return ""
        return try {
            val cleanString = isoString.trim()
            // Text with a trailing offset or "Z" is read at that offset and shown in the device
            // zone. Otherwise the fraction is removed and the text is parsed in the device zone.
            val hasZone = cleanString.endsWith("Z") || Regex("[+-]\\d{2}:?\\d{2}$").containsMatchIn(cleanString)
            // Removes fractional seconds, a trailing numeric offset and a trailing "Z", leaving
            // text that one of the three zone-less patterns below can read.
            val parts = cleanString.replace(Regex("\\.\\d+"), "").replace(Regex("([+-]\\d{2}:?\\d{2})$"), "").removeSuffix("Z")
            val format = when {
                parts.contains("T") -> "yyyy-MM-dd'T'HH:mm:ss"
                parts.contains(":") -> "yyyy-MM-dd HH:mm:ss"
                else -> "yyyy-MM-dd"
            }
            // Zoned text is parsed by parseIsoDateTime so its offset is applied. Zone-less text is
            // read as device-local time.
            val date = if (hasZone) parseIsoDateTime(cleanString)
            else SimpleDateFormat(format, Locale.getDefault()).parse(parts)
            val customFormat = SimpleDateFormat(pattern, Locale.getDefault())
            customFormat.timeZone = java.util.TimeZone.getDefault()
            if (date != null) customFormat.format(date)
            else parts.replace("T", " ")
        } catch (e: Exception) {
            // On any failure, returns the trimmed text with "T" turned into a space and cut at the
            // first dot.
            isoString.trim().replace("T", " ").substringBefore(".")
        }
    }

    /**
     * 格式化日期时间为 "MM-dd HH:mm" 格式
     */
    fun formatDateTime(isoString: String?): String {
        if (isoString.isNullOrEmpty()) return ""
        return try {
            val date = parseIsoDateTime(isoString)
            // Output is always in China time, whatever the device zone. Input the parser rejects
            // is returned unchanged.
            if (date != null) chinaDateTimeFormat("MM-dd HH:mm").format(date) else isoString
        } catch (e: Exception) {
            isoString
        }
    }

    /**
     * 相对时间展示：一周以内显示相对时间，否则回退为 "MM-dd HH:mm"。
     */
    fun formatRelativeTime(isoString: String?): String {
        if (isoString.isNullOrBlank()) return ""
        return try {
            // Unparseable text goes to formatDateTime, which uses the same parser and so returns
            // the raw string.
            val date = parseIsoDateTime(isoString) ?: return formatDateTime(isoString)
            // Future timestamps are clamped to zero elapsed minutes and show "刚刚". Division
            // truncates, so 150 minutes gives 150/60 = 2 and "2小时前". From 10080 minutes (7 days)
            // on, the absolute form is used.
            val minutes = ((System.currentTimeMillis() - date.time).coerceAtLeast(0L)) / 60_000L
            when {
                minutes < 1L -> "刚刚"
                minutes < 60L -> "${minutes}分钟前"
                minutes < 24L * 60L -> "${minutes / 60}小时前"
                minutes < 7L * 24L * 60L -> "${minutes / (24L * 60L)}天前"
                else -> formatDateTime(isoString)
            }
        } catch (e: Exception) {
            formatDateTime(isoString)
        }
    }

    /**
     * 格式化日期带星期：yyyy.MM.dd E
     */
    fun formatDateWithWeek(isoString: String?): String {
        if (isoString.isNullOrEmpty()) return ""
        return try {
            // 去掉毫秒部分
            val datePart = isoString.substringBefore(".")
            // No zone is set, so the text is read as device-local time. Date-only input has no ":"
            // and fails here, which leads to the dotted formatIsoDate fallback.
            val format = if (isoString.contains("T")) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            } else {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            }
            val date = format.parse(datePart)
            
            // 输出格式: yyyy.MM.dd 星期几
            val outputFormat = SimpleDateFormat("yyyy.MM.dd E", Locale.getDefault())
            
            if (date != null) {
                outputFormat.format(date)
            } else {
                formatIsoDate(isoString).replace("-", ".")
            }
        } catch (e: Exception) {
            // 回退处理
            formatIsoDate(isoString).replace("-", ".")
        }
    }

    fun parseIsoDateTime(value: String?): Date? {
        return parseActivityDateTime(value)?.time
    }

    fun parseActivityDateTime(value: String?): Calendar? {
        val normalized = value?.trim().orEmpty()
        if (normalized.isBlank()) return null

        runCatching {
            // Text that starts in the space-separated form with seconds is read at once as China
            // local time.
            chinaDateTimeFormat().parse(normalized)?.let { date ->
                return chinaCalendar().apply { time = date }
            }
        }

        // Turning "Z" into "+00:00" lets the X patterns read a UTC marker as an offset.
        val candidate = normalized
            .replace(Regex("\\.\\d+"), "")
            .replace("Z", "+00:00")
        // Patterns are tried in order and the first that parses wins. The offset-aware forms come
        // before the zone-less ones, which read the same text as China time.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm"
        )
        patterns.forEach { pattern ->
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = when {
                        // For X patterns the offset in the text sets the instant. Any parse
                        // failure is swallowed as null, and the next pattern is tried.
                        pattern.contains("X") -> TimeZone.getTimeZone("UTC")
                        else -> CHINA_TIME_ZONE
                    }
                }.parse(candidate)
            }.getOrNull()
            if (parsed != null) {
                return chinaCalendar().apply { time = parsed }
            }
        }
        return null
    }

    fun formatActivityDisplayTimeRange(startTime: String?, endTime: String?): String {
        // If the start cannot be parsed, the trimmed raw start text is returned, or "" for null.
        val start = parseActivityDateTime(startTime) ?: return startTime?.trim().orEmpty()
        val end = parseActivityDateTime(endTime)
        val dateFormat = chinaDateTimeFormat("yyyy.MM.dd")
        val dateShortFormat = chinaDateTimeFormat("MM.dd")
        val timeFormat = chinaDateTimeFormat("HH:mm")
        val startDate = dateFormat.format(start.time)
        val startTimeText = timeFormat.format(start.time)
        if (end == null) return "$startDate $startTimeText"
        val endTimeText = timeFormat.format(end.time)
        // Calendar fields are compared in the China zone. A start at 09:00 and an end at 17:30 on
        // the same day give "yyyy.MM.dd 09:00-17:30". Otherwise the end's MM.dd is inserted before
        // its time.
        val sameDay = start.get(Calendar.YEAR) == end.get(Calendar.YEAR) &&
            start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)
        return if (sameDay) {
            "$startDate $startTimeText-$endTimeText"
        } else {
            "$startDate $startTimeText-${dateShortFormat.format(end.time)} $endTimeText"
        }
    }

    fun formatActivityDisplayDeadline(deadlineTime: String?): String {
        // Unparseable input is returned trimmed, and null becomes "".
        val deadline = parseActivityDateTime(deadlineTime) ?: return deadlineTime?.trim().orEmpty()
        return chinaDateTimeFormat("yyyy.MM.dd HH:mm").format(deadline.time)
    }

    /** 等同于 [formatActivityDisplayTimeRange] */
    fun formatActivityTimeRange(startTime: String?, endTime: String?): String =
        formatActivityDisplayTimeRange(startTime, endTime)
}
