/*
 * A key function that ignores its item and always returns null.
 */
package com.fenvovel.mryq.ui.feature.interest

@Suppress("UNUSED")
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
