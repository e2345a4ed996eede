/*
 * A singleton key function that returns null for any input.
 */
package com.fenvovel.mryq.ui.feature.profile

private object NullItemKey : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
