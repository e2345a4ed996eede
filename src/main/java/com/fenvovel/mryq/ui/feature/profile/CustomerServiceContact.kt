/*
 * Formats and dials a customer service number, in both cases working only on its digits.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.fenvovel.mryq.utils.CustomToast

/**
 * Exactly 11 digits are grouped 3-4-4, so "(010) 1234-5678" becomes "010-1234-5678"; any other
 * digit count returns the input unchanged.
 */
fun formatCustomerServicePhone(phone: String = "13800000000"): String =
    phone.filter { it.isDigit() }
        .takeIf { it.length == 11 }
        ?.let { "${it.substring(0, 3)}-${it.substring(3, 7)}-${it.substring(7)}" }
        ?: phone

fun Context.dialCustomerServicePhone(phone: String = "13800000000") {
    val normalizedPhone = phone.filter { it.isDigit() }
    if (normalizedPhone.isBlank()) {
        CustomToast.failure(this, "客服电话无效")
        return
    }
    runCatching {
        // ACTION_DIAL only opens the dialer with the number filled in, and a missing dialer
        // activity lands in onFailure.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$normalizedPhone")))
    }.onFailure {
        CustomToast.failure(this, "无法拨打电话")
    }
}
