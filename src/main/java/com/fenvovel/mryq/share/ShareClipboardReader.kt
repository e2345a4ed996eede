/*
 * Pulls a share passphrase out of the clipboard's first item, stores the invite code and share
 * slug in AuthStorage as pending values, and returns the slug. The two-field pattern is tried
 * before the code-only one. Once a code is stored, the clipboard is overwritten with empty text so
 * the same passphrase is not picked up again.
 */
package com.fenvovel.mryq.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.fenvovel.mryq.auth.AuthStorage
import java.util.regex.Pattern

/**
 * 从剪切板读取暗号并写入 [AuthStorage] 待领取邀请码。
 *
 * 兼容两种暗号：
 * - 新格式：`#wenban#{邀请码}#share#{share_id}#`
 * - 旧格式：`#wenban#{邀请码}#`
 */
object ShareClipboardReader {

    /** 新格式：邀请码 + share_id */
    private val newPattern = Pattern.compile("#wenban#([A-Za-z0-9]+)#share#([A-Za-z0-9]+)#")

    /** 旧格式：仅邀请码 */
    private val oldPattern = Pattern.compile("#wenban#([A-Za-z0-9]+)#")

    /**
     * 读取剪贴板并解析分享暗号，落盘邀请码与分享 slug。
     * 支持新格式 `#wenban#{code}#share#{slug}#` 与旧格式 `#wenban#{code}#`。
     * @return 返回分享 slug （剪贴板没有暗号或无效时返回 null）
     */
    fun readFromClipboard(context: Context): String? {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return null
        // A missing clip, a missing first item, or null text all become an empty string, which
        // ends the call with null.
        val text = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
        if (text.isBlank()) return null

        // 优先匹配新格式 #wenban#邀请码#share#slug#
        val matcher = newPattern.matcher(text)
        if (matcher.find()) {
            val code = matcher.group(1)
            val slug = matcher.group(2)
            if (!code.isNullOrBlank()) {
                AuthStorage.savePendingInviteCode(code)
            }
            if (!slug.isNullOrBlank()) {
                AuthStorage.savePendingShareSlug(slug)
                // 清空剪贴板，避免下次重复读取暗号
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                return slug
            }
        }

        // Reached only when the two-field pattern found no match, so text holding just a code
        // still stores that code but returns null because there is no slug.
        val oldMatcher = oldPattern.matcher(text)
        if (oldMatcher.find()) {
            val code = oldMatcher.group(1)
            if (!code.isNullOrBlank()) {
                AuthStorage.savePendingInviteCode(code)
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }
        return null
    }
}
