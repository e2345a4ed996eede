/*
 * Key function that ignores its item and always returns null.
 */
package com.fenvovel.mryq.ui.feature.mall

private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
