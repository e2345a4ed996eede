/*
 * Formats counts for display: 12345 shows as 1.2万, and 19999 rounds to 2.0万, then prints as 2万.
 */
package com.fenvovel.mryq.ui.feature.springgala

import java.util.Locale

/** 计数展示：一万及以上以“万”为单位保留一位小数（整万时省略 .0），负数按 0 显示 */
fun formatGalaCount(count: Int): String =
    if (count >= 10000) {
        "%.1f万".format(Locale.getDefault(), count / 10000f).replace(".0万", "万")
    } else {
        count.coerceAtLeast(0).toString()
    }
