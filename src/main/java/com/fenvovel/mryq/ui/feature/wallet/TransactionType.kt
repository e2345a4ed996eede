/*
 * Lists the two payment channels a TransactionRecord can name.
 */
package com.fenvovel.mryq.ui.feature.wallet

enum class TransactionType {
    WECHAT, ALIPAY
}
