package com.fenvovel.mryq.utils

import com.fenvovel.mryq.model.CourseChapterItem

/**
 * 解析课程章节中可播放的视频地址，避免把介绍网页当成 MP4/HLS 交给播放器。
 */
fun resolveChapterPlayableVideoUrl(chapter: CourseChapterItem?): String? {
    if (chapter == null) return null
    // The list order sets priority: video_url, then the first link in content, then description.
    // Null or blank sources are dropped.
    val candidates = listOfNotNull(
        chapter.video_url?.trim()?.takeIf { it.isNotBlank() },
        extractUrlFromText(chapter.content),
        extractUrlFromText(chapter.description),
    )
    for (candidate in candidates) {
        // The first candidate that passes both checks wins.
        if (looksLikeVideoUrl(candidate) && !isDemoPlaceholderVideo(candidate)) {
            return candidate
        }
    }
    return null
}

/** 从富文本/描述中提取第一个 http(s) 链接 */
fun extractUrlFromText(text: String?): String? {
    val raw = text?.trim().orEmpty()
    if (raw.isBlank()) return null
    val match = URL_IN_TEXT.find(raw) ?: return null
    // Trailing punctuation is trimmed because the regex only stops at whitespace, quotes and angle
    // brackets: "x.mp4," becomes "x.mp4".
    return match.value.trim().trimEnd(',', ';', '"', '\'', '.', ')', ']', '。', '）')
}

fun looksLikeVideoUrl(url: String): Boolean {
    val lower = url.lowercase()
    // Substring matches anywhere in the host or path also count, and query strings after .mp4 or
    // .m3u8 are accepted.
    return lower.endsWith(".mp4") ||
        lower.endsWith(".m3u8") ||
        lower.contains(".mp4?") ||
        lower.contains(".m3u8?") ||
        lower.contains("/video/") ||
        lower.contains("video_url") ||
        lower.contains(".myqcloud.com") ||
        lower.contains("cos.") ||
        lower.contains("vod.")
}

/** 识别示例/演示用的占位视频，不当作课程视频播放 */
fun isDemoPlaceholderVideo(url: String): Boolean {
    val lower = url.lowercase()
    // && binds tighter than ||, so each of the last two lines needs both of its substrings.
    return lower.contains("bigbuckbunny") ||
        lower.contains("big_buck_bunny") ||
        lower.contains("gtv-videos-bucket/sample") ||
        lower.contains("exoplayer-test-media") ||
        // Google 官方 Demo 大文件（非课程正片）
        lower.contains("storage.googleapis.com/gtv-videos-bucket") ||
        lower.contains("googleapis.com") && lower.contains("/sample/") ||
        lower.contains("google.com") && lower.contains("bigbuck")
}

/**
 * The match ends at a quote or angle bracket, so a link inside an HTML attribute stops at its
 * closing quote, and at full-width punctuation, which Chinese text puts right after a link.
 */
private val URL_IN_TEXT = Regex("https?://[^\\s\"'<>。，；）】]+", RegexOption.IGNORE_CASE)
