package com.fenvovel.mryq.ui.components

import androidx.annotation.DrawableRes
import com.fenvovel.mryq.R

/**
 * Icon drawn above the title of [ConfirmDialog]; None (resId 0) draws no icon.
 */
enum class ConfirmDialogIcon(@DrawableRes val resId: Int) {
    None(0),
    Warning(R.drawable.tk_zy),
    Logout(R.drawable.tk_qx),
}
