/*
 * Immutable value type bundling what one product's detail carries, with the price kept as text
 * rather than a number.
 */
package com.talsatec.silverhair.ui.feature.mall

/**
 * Nothing ties reviewCount to reviews.size, so the list may hold fewer reviews than the count.
 */
data class ProductDetail(
    val id: String,
    val name: String,
    val price: String,
    val sales: Int,
    val images: List<String>,
    val shippingInfo: ShippingInfo,
    val services: List<ServiceInfo>,
    val reviews: List<Review>,
    val reviewCount: Int,
    val detailImages: List<String>,
    val recommendedProducts: List<RecommendedProduct>
)
