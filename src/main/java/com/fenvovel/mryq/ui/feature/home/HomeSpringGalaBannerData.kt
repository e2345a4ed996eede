/*
 * Every field has a default, so a no-argument instance gives a complete banner with a drawable
 * background.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.R

data class HomeSpringGalaBannerData(
    val statusLabel: String = "节目评选进行中",
    val title: String = "社区春晚节目征集",
    val subtitle: String = "展示风采 · 共聚温暖 · 欢度新春",
    val actionText: String = "进入社区春晚",
    val backgroundRes: Int = R.drawable.home_sqcw
)
