/*
 * Function that ignores its item and always returns null.
 */
package com.fenvovel.mryq.ui.components

private object ShareContactNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
