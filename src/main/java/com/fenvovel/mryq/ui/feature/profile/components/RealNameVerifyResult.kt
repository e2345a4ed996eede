package com.fenvovel.mryq.ui.feature.profile.components

/**
 * 实名结果枚举
 */
enum class RealNameVerifyResult {
    /**
     * An exhaustive when over this enum also needs a branch for Pending.
     */
    Success,     // 认证成功
    Pending,     // 等待认证
    Failure      // 认证失败
}
