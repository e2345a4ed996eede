/*
 * Holds one reward tile's label, drawable resource id and special flag.
 */
package com.fenvovel.mryq.ui.feature.profile.components

data class RewardItem(
    val name: String,
    val iconRes: Int,      // 图片资源
    val isSpecial: Boolean = false // 是否为特殊奖励
)
