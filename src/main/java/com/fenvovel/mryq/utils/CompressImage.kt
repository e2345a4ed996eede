/*
 * Builds Tencent Cloud image and video processing URLs by appending parameters to an object URL.
 * The cover, avatar and full-size WebP helpers share appendCiPipeline, which adds an imageMogr2
 * pipeline as a query string. The two video helpers share cosVideoSnapshotURL, which adds
 * ci-process snapshot parameters for a given second. Blank input gives null from both cover and
 * avatar helpers and from the snapshot helpers.
 */
package com.fenvovel.mryq.utils

import android.net.Uri
import java.util.Locale

/**
 * 腾讯云数据万象 CI 数据处理（URL 拼参）
 * 图片基础处理 imageMogr2/format，格式转换 format/webp 将图片转为 WebP，减小体积加速加载。
 */
object CompressImage {

    /** 列表封面：约 480px 宽、WebP，在控制体积的前提下保持清晰 */
    private const val LIST_COVER_PIPELINE =
        "imageMogr2/thumbnail/480x/format/webp"

    /** 头像等小图 */
    private const val LIST_AVATAR_PIPELINE =
        "imageMogr2/thumbnail/96x96/format/webp"

    /**
     * 在原图 URL 后拼接 imageMogr2/format/webp 参数（全尺寸 WebP）。
     */
    fun formatWebp(url: String): String {
        return appendCiPipeline(url, "imageMogr2/format/webp")
    }

    /**
     * 列表封面图：WebP、限制分辨率。原地址为空时返回 null，非 http 时原样返回。
     */
    fun listCover(url: String?): String? {
        val u = url?.trim().orEmpty()
        if (u.isBlank()) return null
        // Non-http values, such as local paths, are returned without any processing parameters.
        if (!u.startsWith("http", ignoreCase = true)) return u
        return appendCiPipeline(u, LIST_COVER_PIPELINE)
    }

    /**
     * 列表头像：小尺寸 WebP。
     */
    fun listAvatar(url: String?): String? {
        val u = url?.trim().orEmpty()
        if (u.isBlank()) return null
        if (!u.startsWith("http", ignoreCase = true)) return u
        return appendCiPipeline(u, LIST_AVATAR_PIPELINE)
    }

    private fun appendCiPipeline(url: String, pipeline: String): String {
        // A URL that already has an imageMogr2 pipeline is returned unchanged, so calling a helper
        // twice does not stack pipelines.
        if (url.contains("imageMogr2/", ignoreCase = true)) return url
        return if (url.contains("?")) {
            "$url&$pipeline"
        } else {
            "$url?$pipeline"
        }
    }

    /**
     * 腾讯云 COS 视频文件可通过 ci-process 参数获取第 1 秒截图，作为视频首帧/封面。
     */
    fun springProgramCOSVideoThumbnailURL(videoURL: String?): String? =
        cosVideoSnapshotURL(videoURL, timeSeconds = "1")

    /**
     * IM 视频气泡静帧：使用腾讯云 COS `ci-process=snapshot`（time=0）。
     */
    fun chatVideoSnapshotURL(videoURL: String?): String? =
        cosVideoSnapshotURL(videoURL, timeSeconds = "0")

    private fun cosVideoSnapshotURL(videoURL: String?, timeSeconds: String): String? {
        val trimmed = videoURL?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        // A URL that already requests a snapshot is returned as is, so a second call is harmless.
        if (trimmed.contains("ci-process=snapshot", ignoreCase = true)) return trimmed

        val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // Unlike listCover, a non-http(s) URL gives null here rather than being passed through.
        if (scheme != "http" && scheme != "https") return null
        return uri.buildUpon()
            .appendQueryParameter("ci-process", "snapshot")
            .appendQueryParameter("time", timeSeconds)
            .appendQueryParameter("format", "jpg")
            .build()
            .toString()
    }
}
