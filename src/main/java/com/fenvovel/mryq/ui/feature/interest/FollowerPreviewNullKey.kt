/*
 * Key function that returns null for every item, whatever its value.
 */
package com.fenvovel.mryq.ui.feature.interest

object FollowerPreviewNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
