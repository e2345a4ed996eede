/*
 * Three states a coupon can be in: unused, used or expired.
 */
package com.fenvovel.mryq.ui.feature.profile

enum class CouponStatus { UNUSED, USED, EXPIRED }
