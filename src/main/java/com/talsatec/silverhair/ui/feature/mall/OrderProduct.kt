/*
 * Describes one ordered product; only productId has a default value.
 */
package com.talsatec.silverhair.ui.feature.mall

data class OrderProduct(
    val productId: String = "",
    val name: String,
    val subtitle: String,
    val price: String,
    val quantity: Int,
    val imageUrl: String
)
