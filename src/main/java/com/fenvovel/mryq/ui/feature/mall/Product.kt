/*
 * Describes one mall product with an id, name, image resource and badge type.
 */
package com.fenvovel.mryq.ui.feature.mall

data class Product(
    val id: Int,
    val name: String,
    val imageRes: Int,
    val badgeType: BadgeType
)
