/*
 * One coupon entry; its type, subtype, unused status and unselected flag are defaults used when
 * omitted.
 */
package com.fenvovel.mryq.ui.feature.profile

data class Coupon(
    val id: String,
    val type: String = "现金券",
    val subType: String = "单张券",
    val description: String,
    val validDate: String,
    val status: CouponStatus = CouponStatus.UNUSED,
    val isSelected: Boolean = false,
)
