/*
 * Hands the activity's application context to the deferred app initializer.
 */
package com.fenvovel.mryq

import com.talsatec.silverhair.init.DeferredAppInitializer

/**
 * 启动检查：已同意隐私政策时完成延迟初始化（未同意时 init 自行跳过）。
 */
internal fun runStartupChecks(activity: MainActivity) {
    DeferredAppInitializer.init(activity.applicationContext)
}
