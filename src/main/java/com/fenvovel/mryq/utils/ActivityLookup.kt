package com.fenvovel.mryq.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Walks the ContextWrapper chain to the hosting Activity. An application context ends without an
 * Activity and gives null.
 */
fun Context.findActivity(): Activity? {
    var ctx: Context = this
    while (true) {
        if (ctx is Activity) return ctx
        if (ctx !is ContextWrapper) return null
        ctx = ctx.baseContext ?: return null
    }
}
